/*
 * Starts the native-UI engine for the page. place({id, text, frame, clip}) shows the control for
 * id, a native Button, over the bridge's WebView at a CSS frame cut by a CSS clip and resolves
 * {visible}; remove({id}) takes it away. The page hears "click" {id}, and "nativeTouch" and
 * "nativeScroll" from NativeUIWindowInteraction.
 */
package io.github.miretia.engine

import android.view.ViewGroup
import android.widget.Button
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NativeUI")
class NativeUIPlugin : Plugin() {
    private val hosts = HashMap<String, NativeUIScrollHosting>()

    override fun load() {
        NativeUIWindowInteraction.pages[bridge.webView] = ::notifyListeners
    }

    override fun handleOnDestroy() {
        NativeUIWindowInteraction.pages.remove(bridge.webView)
    }

    @PluginMethod
    fun place(call: PluginCall) {
        onUiThread(call) {
            val webView = bridge.webView
            val density = webView.resources.displayMetrics.density
            val id = call.getString("id")
            val frame = NativeUIPixelFrame.fromCss(call.getObject("frame"), density)
            val clip = NativeUIPixelFrame.fromCss(call.getObject("clip"), density)
            if (id == null || frame == null || clip == null) {
                call.reject("place needs an id, and a frame and a clip of numbers")
                return@onUiThread
            }
            val host = hosts.getOrPut(id) {
                val button = Button(webView.context)
                button.text = call.getString("text")
                button.setOnClickListener { notifyListeners("click", JSObject().put("id", id)) }
                NativeUIScrollHosting(webView, button).also { (webView.parent as ViewGroup).addView(it) }
            }
            call.resolve(JSObject().put("visible", host.place(frame, clip)))
        }
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        onUiThread(call) {
            hosts.remove(call.getString("id"))?.let { (it.parent as ViewGroup).removeView(it) }
            call.resolve()
        }
    }

    private fun onUiThread(call: PluginCall, action: Runnable) {
        NativeUIActivityLifecycle.runOnUiThread(activity, { call.reject("The activity is gone") }, action)
    }
}
