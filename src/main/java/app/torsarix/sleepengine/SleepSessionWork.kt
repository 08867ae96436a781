package app.torsarix.sleepengine

import java.util.concurrent.Executors

/**
 * Runs session operations one at a time, in submission order, on one dedicated thread, because
 * MicrophoneCapture must be started and stopped from one thread. completion receives the
 * operation's value or the error it threw as a Result, on that same thread.
 */
internal class SleepSessionWork {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "torsarix-sleep-work")
    }

    fun <T> submit(operation: () -> T, completion: (Result<T>) -> Unit) {
        executor.execute { completion(runCatching(operation)) }
    }
}
