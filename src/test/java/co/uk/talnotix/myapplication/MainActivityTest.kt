/*
 * Runs MainActivity under Robolectric against a log file on the shadow external storage and checks
 * what it loads and shows. The helpers build log lines in the form the app parses: a double-quoted
 * list of JSON-like messages whose quotes are stored backslash-escaped. The tests cover a first
 * start that asks for permission, skipping of non-message and cut-off lines, one page per address
 * suffix, and rereading the file on a granted answer. Rows are read back through the shared screen
 * helper, which walks every pager page.
 */
package co.uk.talnotix.myapplication

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.support.v4.view.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test writes this file before start(), so the activity reads it during setup.
     */
    private val log = File(Environment.getExternalStorageDirectory(), "log.log")

    /**
     * Wraps messages as a quoted bracketed list ending in a newline: line(x, y) writes "[x, y]"
     * and then a line break to the file.
     */
    private fun line(vararg messages: String) =
        "\"[" + messages.joinToString(", ") + "]\"\n"

    /**
     * The Kotlin escapes store \" in the file around each key and value. The id also fills the
     * minute digit, so id 3 gives the time 2019-05-01 10:03.
     */
    private fun message(address: String, body: String, dir: String, id: Int) =
        "{\\\"address\\\": \\\"$address\\\", \\\"body\\\": \\\"$body\\\", " +
            "\\\"time\\\": \\\"2019-05-01 10:0$id\\\", \\\"dir\\\": \\\"$dir\\\", \\\"id\\\": $id}"

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun answer(activity: MainActivity, requestCode: Int, result: Int) =
        activity.onRequestPermissionsResult(
            requestCode, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(result)
        )

    private fun writeThreeConversations() = log.writeText(
        "INFO:root:started\n" +
            line(
                message("+447700900123", "Running late, she said \\\\\\\"wait\\\\\\\"", "in", 1),
                message("07700900123", "OK", "out", 2)
            ) +
            line(message("07700900456", "It\\\\u0027s fine", "in", 3)) +
            line(message("+15550001111", "Hi", "out", 4))
    )

    @Test
    fun startsWithoutALogAsksForPermissionAndShowsNoPages() {
        val activity = start()
        assertNotNull(activity.supportActionBar)
        val request = shadowOf(activity).lastRequestedPermission
        // 1234 is the request code the activity asks with; the last test shows that answers
        // carrying another code are ignored.
        assertEquals(1234, request.requestCode)
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertEquals(0, activity.findViewById<ViewPager>(R.id.pagerContainer).adapter!!.count)
    }

    @Test
    fun loadsMessageLinesOnlyAndGivesOnePageForEachAddressLastTenCharacters() {
        writeThreeConversations()
        // A message line with no closing quote or bracket; the expected bodies show it is left out
        // rather than loaded.
        log.appendText("\"[{\\\"address\\\": \\\"07700900555\\\", \\\"body\\\": \\\"Cut sh\n")
        val activity = start()
        val bodies = activity.logList.map { it.body }
        assertEquals(listOf("Running late, she said \"wait\"", "OK", "It's fine", "Hi"), bodies)
        val adapter = activity.findViewById<ViewPager>(R.id.pagerContainer).adapter!!
        val titles = (0 until adapter.count).map { adapter.getPageTitle(it) }
        // +447700900123 and 07700900123 both end in 7700900123, so they give one page, and the
        // pages follow the order in which addresses first appear.
        assertEquals(listOf("7700900123", "7700900456", "5550001111"), titles)
    }

    @Test
    fun pageShowsItsOwnRowsMovingToTheLastPageAndBack() {
        writeThreeConversations()
        val activity = start()
        val expected = listOf(
            "== 7700900123",
            "left | +447700900123 | 2019-05-01 10:01 | Running late, she said \"wait\"",
            "right | 07700900123 | 2019-05-01 10:02 | OK",
            "== 7700900456",
            "left | 07700900456 | 2019-05-01 10:03 | It's fine",
            "== 5550001111",
            "right | +15550001111 | 2019-05-01 10:04 | Hi"
        )
        assertEquals(expected, screen(activity))
        // A second pass starts after the first left the pager on its last page, and it must still
        // give every page's own rows.
        assertEquals(expected, screen(activity))
    }

    @Test
    fun readsAgainOnlyOnGrantWithoutDoublingEntries() {
        writeThreeConversations()
        val activity = start()
        // Appended after start, so the fifth message can only appear through a reread.
        log.appendText(line(message("07700900999", "Are you there yet", "in", 5)))
        answer(activity, 1234, PackageManager.PERMISSION_DENIED)
        answer(activity, 4321, PackageManager.PERMISSION_GRANTED)
        // A denied answer and a granted answer with another code both leave the four loaded
        // entries unchanged.
        assertEquals(4, activity.logList.size)
        answer(activity, 1234, PackageManager.PERMISSION_GRANTED)
        // The granted answer rereads the whole file, yet the first four bodies are not repeated.
        assertEquals(listOf("Running late, she said \"wait\"", "OK", "It's fine", "Hi", "Are you there yet"),
            activity.logList.map { it.body })
        assertEquals(
            listOf("== 7700900999", "left | 07700900999 | 2019-05-01 10:05 | Are you there yet"),
            screen(activity).takeLast(2)
        )
    }
}
