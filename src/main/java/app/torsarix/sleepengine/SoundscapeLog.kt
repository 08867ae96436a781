package app.torsarix.sleepengine

/**
 * Journal des passages audibles du soundscape pendant la nuit.
 *
 * Deux passages séparés d'au plus [ECHO_MS] sont fusionnés, et un instant
 * tombant jusqu'à [ECHO_MS] après la fin d'un passage compte encore comme
 * audible (écho). `reset` vide le journal en fin de session.
 *
 * Thread-safe : les écritures et les lectures sont synchronisées.
 */
class SoundscapeLog {
    data class Span(val startMs: Long, val endMs: Long)

    private val spans = mutableListOf<Span>()
    /** Ouverture du passage courant non encore clos ; `null` = silence. */
    private var openedAtMs: Long? = null

    @Synchronized
    fun reset() {
        spans.clear()
        openedAtMs = null
    }

    /**
     * Inscrit l'état audible du soundscape à [atMs]. Idempotent tant que
     * l'état ne change pas. La fin d'un passage clos n'est jamais placée
     * avant son ouverture.
     */
    @Synchronized
    fun mark(audible: Boolean, atMs: Long) {
        val opened = openedAtMs
        if (audible && opened == null) {
            openedAtMs = atMs
        } else if (!audible && opened != null) {
            openedAtMs = null
            // A clock that went backwards yields a zero-length span rather than an inverted one.
            append(Span(opened, maxOf(opened, atMs)))
        }
    }

    /** Un passage audible est-il actuellement ouvert ? */
    @Synchronized
    fun isOpen(): Boolean = openedAtMs != null

    @Synchronized
    fun contains(atMs: Long): Boolean {
        val opened = openedAtMs
        // An open span has no end yet, so every instant from its opening on counts as audible.
        if (opened != null && atMs >= opened) return true
        // Closed spans stay audible for ECHO_MS after their end, inclusive: a span 10_000..15_000
        // contains 17_000 but not 17_001.
        return spans.any { atMs in it.startMs..(it.endMs + ECHO_MS) }
    }

    /**
     * Résumé des passages audibles dans la fenêtre [startedAtMs, endedAtMs) :
     * durée totale de lecture, minutes touchées depuis [startedAtMs] (au plus
     * [MINUTE_CAP]) et, par libellé, le nombre d'événements tombés dans un
     * passage (écho compris). `null` si rien n'a joué dans la fenêtre.
     */
    fun payload(startedAtMs: Long, endedAtMs: Long, events: List<Pair<String, Long>>): Map<String, Any>? {
        // Copy under the lock, then compute without it. An open span is closed at endedAtMs for
        // this summary only.
        val snapshot = synchronized(this) {
            buildList {
                addAll(spans)
                openedAtMs?.let { add(Span(it, maxOf(it, endedAtMs))) }
            }
        }
        val inWindow = snapshot.mapNotNull { span ->
            val start = maxOf(span.startMs, startedAtMs)
            val end = minOf(span.endMs, endedAtMs)
            // Spans are clipped to the half-open window, and zero-length pieces are dropped.
            if (end > start) Span(start, end) else null
        }
        if (inWindow.isEmpty()) return null
        var playbackMs = 0L
        val minutes = sortedSetOf<Int>()
        inWindow.forEach { span ->
            playbackMs += span.endMs - span.startMs
            val first = ((span.startMs - startedAtMs) / MINUTE_MS).toInt()
            // endMs is exclusive, hence the -1. A span 60_000..120_000 with startedAtMs 0 touches
            // only minute 1.
            val last = ((span.endMs - startedAtMs - 1) / MINUTE_MS).toInt()
            for (minute in first..last) {
                // Once the set holds MINUTE_CAP minutes, later minutes are skipped.
                if (minutes.size >= MINUTE_CAP) break
                minutes.add(minute)
            }
        }
        val counts = sortedMapOf<String, Int>()
        events.forEach { (label, epochMs) ->
            if (inWindow.any { epochMs in it.startMs..(it.endMs + ECHO_MS) }) {
                counts[label] = (counts[label] ?: 0) + 1
            }
        }
        return mapOf(
            "version" to 1,
            "playbackMs" to playbackMs.toInt(),
            "minutes" to minutes.toList(),
            "eventCounts" to counts,
        )
    }

    private fun append(span: Span) {
        val last = spans.lastOrNull()
        // Only the last span is compared, so spans stay in closing order. A gap up to ECHO_MS
        // merges: last ending 10_000 absorbs a span starting 12_000, not 12_001.
        if (last != null && last.endMs + ECHO_MS >= span.startMs) {
            spans[spans.size - 1] = Span(last.startMs, maxOf(last.endMs, span.endMs))
        } else {
            spans.add(span)
        }
        // Nombre de passages borné : au-delà de SPAN_CAP, les deux plus
        // anciens sont fusionnés en un seul, du début du premier à la fin
        // du second.
        if (spans.size > SPAN_CAP) {
            // The gap between the two oldest spans now counts as audible.
            spans[0] = Span(spans[0].startMs, spans[1].endMs)
            spans.removeAt(1)
        }
    }

    companion object {
        /**
         * Tolérance après la fin d'un passage audible : un silence plus
         * court ne rompt pas le passage, et un événement dans ce délai
         * compte encore comme audible.
         */
        const val ECHO_MS = 2_000L
        private const val MINUTE_MS = 60_000L
        /** Cap des minutes actives du résumé (= 24 h). */
        const val MINUTE_CAP = 1440
        /** Cap des passages audibles mémorisés (voir [append]). */
        const val SPAN_CAP = 200
    }
}
