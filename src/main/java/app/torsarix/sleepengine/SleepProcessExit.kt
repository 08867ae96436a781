package app.torsarix.sleepengine

/**
 * One recorded exit of the app's process, with the fields of ApplicationExitInfo that recovery
 * reports.
 */
data class SleepProcessExit(val timestamp: Long, val reason: Int, val status: Int, val importance: Int) {
    /**
     * The exit's fields, merged into a recovered night's captureDiagnostics beside exitPower.
     */
    fun diagnostics(): Map<String, Any> = mapOf(
        "exitTimestamp" to timestamp,
        "exitReason" to reason,
        "exitStatus" to status,
        "exitImportance" to importance
    )

    companion object {
        /**
         * The exit that ended the recording: the earliest at or after the session start.
         */
        fun first(exits: List<SleepProcessExit>, startedAtMs: Long): SleepProcessExit? =
            exits.filter { it.timestamp >= startedAtMs }.minByOrNull { it.timestamp }

        /**
         * The battery setting in force; a background restriction outranks an optimization
         * exemption.
         */
        fun powerName(ignoring: Boolean, restricted: Boolean): String = when {
            restricted -> "restricted"
            ignoring -> "unrestricted"
            else -> "optimized"
        }
    }
}
