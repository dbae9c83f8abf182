/*
 * Tells the page of each WebView with a started engine what native controls above it do: when
 * native touching starts and when its last touch ends ("nativeTouch" {active}), and when a gesture
 * that began on a control is handed to the WebView as a scroll ("nativeScroll" {x, y, dx, dy}).
 */
package io.github.miretia.engine

import android.view.View
import android.webkit.WebView
import com.getcapacitor.JSObject

internal object NativeUIWindowInteraction {
    /** A drag from raw screen point (rawX, rawY), already moved by (dx, dy) pixels. */
    class Drag(
        val rawX: Float,
        val rawY: Float,
        val dx: Float,
        val dy: Float,
        val webView: WebView
    )

    /** The page of each WebView, which hears an event's name and data; its plugin sets it. */
    val pages = HashMap<WebView, (String, JSObject) -> Unit>()

    /** The hosts being touched. */
    private val touching = HashSet<View>()

    @JvmStatic
    fun nativeTouch(view: View, active: Boolean) {
        val webView = pages.keys.firstOrNull { NativeUIScrollHosting.owns(view, it) } ?: return
        // A false for a host that is not being touched, as at the reset before each true, or a
        // repeated true changes nothing; the page hears of the first touch and of the last end.
        if (!(if (active) touching.add(view) else touching.remove(view))) return
        if (touching.count { NativeUIScrollHosting.owns(it, webView) } == (if (active) 1 else 0)) {
            pages[webView]?.invoke("nativeTouch", JSObject().put("active", active))
        }
    }

    @JvmStatic
    fun beforeNativeScroll(view: View, drag: Drag) {
        val page = pages[drag.webView] ?: return
        val origin = IntArray(2)
        drag.webView.getLocationOnScreen(origin)
        val density = drag.webView.resources.displayMetrics.density.toDouble()
        // Raw screen pixels become CSS pixels relative to the WebView.
        page(
            "nativeScroll",
            JSObject()
                .put("x", (drag.rawX - origin[0]) / density)
                .put("y", (drag.rawY - origin[1]) / density)
                .put("dx", drag.dx / density)
                .put("dy", drag.dy / density)
        )
    }
}
