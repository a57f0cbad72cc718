/*
 * Checks LogEntry equality in two modes: entries with short bodies match by id alone, entries with
 * longer bodies match by body text whatever their ids, and matching entries share a hash code.
 */
package co.uk.talnotix.myapplication

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class LogEntryTest {
    private fun entry(body: String, id: Int) = LogEntry("07700900123", body, "2019-05-01 10:00", "in", id)

    @Test
    fun shortBodiesAreEqualByIdAndLongerOnesByText() {
        assertEquals(entry("OK", 1), entry("Fine", 1))
        assertNotEquals(entry("OK", 1), entry("OK", 2))
        assertEquals(entry("Running late", 1), entry("Running late", 2))
        assertNotEquals(entry("Running late", 1), entry("Running early", 1))
        // Hash codes must agree wherever equals holds, in both modes.
        assertEquals(entry("OK", 1).hashCode(), entry("Fine", 1).hashCode())
        assertEquals(entry("Running late", 1).hashCode(), entry("Running late", 2).hashCode())
    }
}
