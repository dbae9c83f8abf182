/*
 * Converts a CSS rectangle from a JSON object into whole device pixels and later offsets it into a
 * RectF. A null result means a field was missing or not a Number, a value was out of range, or the
 * density was unusable.
 */
package io.github.miretia.engine

import android.graphics.RectF
import kotlin.math.roundToInt
import org.json.JSONObject

// CSS pixels → device pixels.
// `fromCss` returns non-null only when every converted number is finite,
// the density is strictly positive, and the converted integer geometry is
// representable. `bounds` adds an offset such as the WebView origin; the
// returned RectF still requires the regular native-UI `valid()` check for its
// [-1M, 1M] range.
internal class NativeUIPixelFrame private constructor(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
) {
    internal fun bounds(offsetX: Float, offsetY: Float): RectF {
        return RectF(
            x + offsetX,
            y + offsetY,
            offsetX + (x + width),
            offsetY + (y + height)
        )
    }

    companion object {
        @JvmStatic
        fun fromCss(value: JSONObject?, density: Float): NativeUIPixelFrame? {
            if (value == null || !density.isFinite() || density <= 0f) {
                return null
            }
            // Converted values must stay within ±(2^30 − 1), so x + width in bounds cannot
            // overflow Int.
            val limit = (1 shl 30) - 1
            fun pixel(name: String, minimum: Double): Int? {
                val source = value.opt(name) as? Number ?: return null
                // Example: x 10.3 at density 2.5 converts to 25.75 and rounds to 26.
                val converted = source.toDouble() * density
                if (!converted.isFinite() || converted < minimum || converted > limit) return null
                return converted.roundToInt()
            }

            val x = pixel("x", -limit.toDouble()) ?: return null
            val y = pixel("y", -limit.toDouble()) ?: return null
            // Width and height may be zero here; valid() later rejects the resulting empty RectF.
            val width = pixel("width", 0.0) ?: return null
            val height = pixel("height", 0.0) ?: return null
            return NativeUIPixelFrame(x, y, width, height)
        }
    }
}
