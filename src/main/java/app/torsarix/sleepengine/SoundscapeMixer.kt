package app.torsarix.sleepengine

/**
 * Mélangeur logiciel du soundscape. État par voie : gain courant et index
 * de lecture dans la boucle. Les voies à gain nul (au départ comme à
 * l'arrivée du bloc) n'émettent rien mais leur index de lecture avance
 * quand même de la taille du bloc.
 *
 * Fondu linéaire par bloc : la rampe part du gain atteint au bloc
 * précédent, donc les fondus restent continus de bloc en bloc.
 */
class SoundscapeMixer(private val loops: Map<String, SoundscapeLoop>) {
    /**
     * Every voice starts at sample 0 with gain 0, so the first audible block fades in.
     */
    private val positions = loops.keys.associateWith { 0 }.toMutableMap()
    private val gains = loops.keys.associateWith { 0f }.toMutableMap()

    fun gain(uri: String): Float = gains[uri] ?: 0f

    /**
     * Remplit [out] (mono, [-1 ; 1]) en pilotant le mélange vers
     * [targets] : pour chaque voie, la rampe linéaire sur le bloc va du
     * gain courant au gain cible (borné à [0 ; 1], défaut 0 = voie coupée).
     * La somme est ensuite écrêtée à [-1 ; 1].
     */
    fun render(out: FloatArray, targets: Map<String, Float>) {
        out.fill(0f)
        val count = out.size
        for ((uri, loop) in loops) {
            val start = gains.getValue(uri)
            val target = (targets[uri] ?: 0f).coerceIn(0f, 1f)
            val samples = loop.samples
            var position = positions.getValue(uri)
            if (start > 0f || target > 0f) {
                for (i in 0 until count) {
                    // The ramp ends exactly on the target. With start 0, target 1 and 4 samples,
                    // the gains are 0.25, 0.5, 0.75 and 1.
                    val ramp = start + (target - start) * (i + 1) / count
                    out[i] = out[i] + samples[position] * ramp
                    position = (position + 1) % samples.size
                }
            } else {
                // Voie muette : la position avance sans rien émettre.
                position = ((position + count.toLong()) % samples.size).toInt()
            }
            positions[uri] = position
            // The next block ramps from here. A voice left out of targets fades to 0 within one
            // block.
            gains[uri] = target
        }
        // Several voices near full gain can sum past 1.
        for (i in 0 until count) out[i] = out[i].coerceIn(-1f, 1f)
    }
}
