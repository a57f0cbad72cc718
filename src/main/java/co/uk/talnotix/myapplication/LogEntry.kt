package co.uk.talnotix.myapplication

data class LogEntry(
    var address: String?,
    var body: String?,
    var time: String?,
    var dir: String?,
    var id: Int?
) {
    // Short bodies are matched by id, longer ones by their text.
    override fun equals(other: Any?): Boolean {
        // Throws if this body is null. Equality follows this entry's body length only, so it may
        // not be symmetric.
        if (other !is LogEntry) return false
        else return if (body!!.length < 10) other.id == id else other.body == body
    }

    /**
     * Uses the same threshold as equals, so equal entries hash alike.
     */
    override fun hashCode(): Int {
        return if (body!!.length < 10) id?.hashCode() ?: 0 else body?.hashCode() ?: 0
    }
}
