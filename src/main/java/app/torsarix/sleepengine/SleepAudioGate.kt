/*
 * Gates actions behind an epoch counter so that work taken before a pause, resume or reset does
 * not run after it. A caller takes a token, then passes it to consume(), which checks it again.
 * drain() waits out any action still running.
 */
package app.torsarix.sleepengine

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SleepAudioGate(
    private val now: () -> Double = { System.nanoTime() / 1_000_000_000.0 },
) {
    private val lock = ReentrantLock()
    private val workLock = ReentrantLock()
    private var epoch = 0L
    private var resumeAt = 0.0
    private var ringing = false

    // Never blocks: a contended lock yields no token.
    fun token(): Long? {
        if (!lock.tryLock()) return null
        try {
            return if (ringing || now() < resumeAt) null else epoch
        } finally {
            lock.unlock()
        }
    }

    fun consume(
        token: Long,
        action: () -> Unit,
    ) {
        workLock.withLock {
            // The token is checked again while workLock is held, so a state change between token()
            // and this point drops the action.
            val active = lock.withLock {
                token == epoch && !ringing && now() >= resumeAt
            }
            if (active) action()
        }
    }

    // Waits until any action running in consume() has finished.
    fun drain() {
        workLock.withLock { }
    }

    fun pause() = lock.withLock {
        epoch += 1
        ringing = true
    }

    fun resume() = lock.withLock {
        epoch += 1
        ringing = false
        // Tokens stay unavailable for one second after resuming. For example, a resume at t=100.0
        // yields no token until t=101.0.
        resumeAt = now() + 1.0
    }

    fun reset() = lock.withLock {
        epoch += 1
        ringing = false
        resumeAt = 0.0
    }
}
