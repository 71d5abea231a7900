/*
 * Selects which color channels a draw may write, one flag per channel, with shared presets for
 * common combinations.
 */
package co.evrivik.renderer

class ColorWriteMask(
    val red: Boolean,
    val green: Boolean,
    val blue: Boolean,
    val alpha: Boolean,
) {
    companion object {
        val none = ColorWriteMask(false, false, false, false)
        val all = ColorWriteMask(true, true, true, true)
        /**
         * Writes color but leaves destination alpha unchanged.
         */
        val rgb = ColorWriteMask(true, true, true, false)
        val r = ColorWriteMask(true, false, false, false)
        val g = ColorWriteMask(false, true, false, false)
        val b = ColorWriteMask(false, false, true, false)
        val a = ColorWriteMask(false, false, false, true)
    }
}
