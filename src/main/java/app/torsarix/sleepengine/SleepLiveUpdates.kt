package app.torsarix.sleepengine

/**
 * Hands out at most one pending ticket at a time. A reset starts a new generation
 * and drops the pending ticket, so tickets from an earlier run are no longer current.
 */
class SleepLiveUpdates {
    private var enabled = false
    private var generation = 0L
    private var sequence = 0L
    private var pending: Ticket? = null

    data class Ticket(val generation: Long, val sequence: Long)

    @Synchronized
    fun reset(enabled: Boolean) {
        generation += 1
        this.enabled = enabled
        pending = null
    }

    @Synchronized
    fun request(): Ticket? {
        // At most one ticket is outstanding; disabled updates hand out none.
        if (!enabled || pending != null) return null
        // Not reset with generation, so tickets stay distinct across resets.
        sequence += 1
        return Ticket(generation, sequence).also { pending = it }
    }

    @Synchronized
    fun isCurrent(ticket: Ticket): Boolean = enabled && pending == ticket

    @Synchronized
    fun consume(ticket: Ticket): Boolean {
        // A ticket is consumed at most once.
        if (!isCurrent(ticket)) return false
        pending = null
        return true
    }
}
