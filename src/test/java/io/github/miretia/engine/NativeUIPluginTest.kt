/*
 * Drives NativeUI end to end. Each call is a JSON message posted to the bridge's androidBridge
 * interface, as the page's script posts it. idle then runs the main looper task by task and sorts
 * each script the bridge evaluates into answers to numbered calls or events the page hears.
 * Touches enter through the activity's dispatchTouchEvent as hand-built MotionEvents, and a touch
 * listener records what reaches the WebView, so heard keeps native events and WebView input in one
 * order. xhdpi gives density 2, so CSS values double.
 */
package io.github.miretia.engine

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.calvevo.utaika.launchMainActivity
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Drives the engine as a page does, through the bridge, and touches it as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class NativeUIPluginTest {
    private val activity = launchMainActivity()
    private val webView = activity.bridge.webView
    /**
     * Posting to this object is how a call from the page reaches the plugin.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
    private val answers = mutableListOf<String>()
    /** What the page heard, as "event {data}", and what the WebView got, in the order sent. */
    private val heard = mutableListOf<String>()
    /**
     * Numeric callbackIds for calls, counted up; listeners use event names instead, which is how
     * idle tells events from answers.
     */
    private var calls = 0
    /**
     * Kept from the DOWN so that later events of the gesture share it and sit the given
     * milliseconds after it.
     */
    private var downTime = 0L
    /**
     * At density 2 this is (20, 40) with size 200 × 100 in device pixels.
     */
    private val frame = """{"x":10,"y":20,"width":100,"height":50}"""
    private val touchStarted = "nativeTouch {\"active\":true}"
    private val touchEnded = "nativeTouch {\"active\":false}"

    init {
        // The record is posted so it joins heard in UI-thread order with the scripts idle records;
        // returning false leaves the WebView's own handling as it is.
        webView.setOnTouchListener { _, event ->
            val action = MotionEvent.actionToString(event.actionMasked)
            webView.post { heard += "WebView $action" }
            false
        }
        for (event in listOf("click", "nativeTouch", "nativeScroll")) send(event, "addListener", """{"eventName":"$event"}""")
    }

    private fun send(callbackId: String, method: String, options: String) = bridge.postMessage(
        """{"callbackId":"$callbackId","pluginId":"NativeUI","methodName":"$method","options":$options}"""
    )

    /** Runs the UI thread's tasks one by one, keeping each script that they evaluate in the page. */
    private fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            val before = shadowOf(webView).lastEvaluatedJavascript
            looper.runOneTask()
            val script = shadowOf(webView).lastEvaluatedJavascript
            // Identity, not text, shows that this task evaluated a new script, even one repeating
            // an earlier one.
            if (script === before) continue
            // A letters-only callbackId marks a listener's event; the non-greedy {...} after data
            // is its flat payload, giving e.g. nativeTouch {"active":true}.
            val event = Regex("\"callbackId\":\"([a-zA-Z]+)\".*\"data\":(\\{.*?\\})").find(script)
            if (event == null) answers += script else heard += event.groupValues.drop(1).joinToString(" ")
        }
    }

    private fun call(method: String, options: String): JSONObject {
        send("${++calls}", method, options)
        // Polls up to 400 times, 5 ms apart, for the script answering this call's id, then fails.
        repeat(400) {
            idle()
            // The answer script holds one JSON object, with success and data, between the first (
            // and its last character.
            answers.find { "\"callbackId\":\"$calls\"" in it }?.let { return JSONObject(it.substringAfter("(").dropLast(1)) }
            Thread.sleep(5)
        }
        throw AssertionError("no answer to $method")
    }

    private fun place(frame: String, clip: String = """{"x":0,"y":0,"width":300,"height":300}""") =
        call("place", """{"id":"a","text":"Play","frame":$frame,"clip":$clip}""")

    /**
     * index 1 assumes the WebView is the only other child of its parent; getChildAt gives null
     * when there is none, as after remove.
     */
    private fun host() = (webView.parent as ViewGroup).getChildAt(1) as NativeUIScrollHosting?

    /** Sends a touch to the activity's window, a number of milliseconds after the gesture's DOWN. */
    private fun touch(action: Int, y: Float, after: Long = 0, pointers: Int = 1) {
        if (action == ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        val properties = Array(pointers) { MotionEvent.PointerProperties().apply { id = it } }
        // Pointer i sits at x = 100 + 60i, so a second finger lands 60 pixels right of the first,
        // at the same y.
        val coords = Array(pointers) { MotionEvent.PointerCoords().apply { x = 100f + 60 * it; this.y = y } }
        val event = MotionEvent.obtain(downTime, downTime + after, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        activity.dispatchTouchEvent(event)
        idle()
    }

    @Test
    fun placesTheButtonAtTheClippedFrameInDevicePixels() {
        assertEquals(true, place(frame).getJSONObject("data").getBoolean("visible"))
        val host = host()!!
        val button = host.getChildAt(0) as Button
        assertEquals(listOf(20f, 40f, 200, 100, "Play"), listOf(host.x, host.y, host.layoutParams.width, host.layoutParams.height, button.text))
        // A clip that cuts off the frame's left 20 CSS pixels.
        place(frame, """{"x":30,"y":0,"width":300,"height":300}""")
        // Clip x 30 is 60 px, so the host starts there, 40 px narrower at 160, and the button sits
        // at -40 inside it, keeping its full 200.
        assertEquals(listOf(60f, 160, -40f, 200), listOf(host.x, host.layoutParams.width, button.x, button.layoutParams.width))

        // A 10 × 10 clip at (200, 200) misses the frame, so the host is hidden but stays in place.
        assertEquals(false, place(frame, """{"x":200,"y":200,"width":10,"height":10}""").getJSONObject("data").getBoolean("visible"))
        assertEquals(View.INVISIBLE, host.visibility)
        // A string y and a missing height each make fromCss return null, so place is rejected.
        for (bad in listOf("""{"x":10,"y":"20","width":100,"height":50}""", """{"x":10,"y":20,"width":100}""")) {
            assertFalse(place(bad).getBoolean("success"))
        }
    }

    @Test
    fun aTapPressesTheButton() {
        place(frame)
        // y 60 px lies inside the host, which spans 40 to 140.
        touch(ACTION_DOWN, 60f)
        touch(ACTION_UP, 60f, 50)
        assertEquals(listOf(touchStarted, touchEnded, "click {\"id\":\"a\"}"), heard)

        // A move past the slop after the long-press timeout leaves the gesture with the button.
        heard.clear()
        touch(ACTION_DOWN, 60f)
        touch(ACTION_MOVE, 100f, 600)
        touch(ACTION_UP, 100f, 650)
        assertEquals(listOf(touchStarted, touchEnded, "click {\"id\":\"a\"}"), heard)
    }

    @Test
    fun aDragOnTheButtonScrollsTheWebView() {
        place(frame)
        touch(ACTION_DOWN, 60f)
        touch(ACTION_MOVE, 100f, 50)
        touch(ACTION_UP, 100f, 100)
        // From the DOWN point (100, 60) px halved to (50, 30), and the 40 px move halved to dy 20;
        // the touch ends only after the WebView's UP.
        val scroll = "nativeScroll {\"x\":50,\"y\":30,\"dx\":0,\"dy\":20}"
        assertEquals(listOf(touchStarted, scroll, "WebView ACTION_DOWN", "WebView ACTION_MOVE", "WebView ACTION_UP", touchEnded), heard)

        // A second finger before the drag starts keeps the gesture with the button.
        heard.clear()
        touch(ACTION_DOWN, 60f)
        // A POINTER_DOWN for index 1, 10 ms in, with both fingers at y 60.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60f, 10, 2)
        touch(ACTION_MOVE, 100f, 50, 2)
        // Nothing follows the start: no scroll, no WebView input, and the touch stays open.
        assertEquals(listOf(touchStarted), heard)
    }

    @Test
    fun removeTakesTheButtonAwayAndCancelsItsDrag() {
        place(frame)
        touch(ACTION_DOWN, 60f)
        touch(ACTION_MOVE, 100f, 50)
        call("remove", """{"id":"a"}""")
        assertEquals(null, host())
        // Removing mid-drag cancels the WebView's handed-over gesture first, then ends the native
        // touch.
        assertEquals(listOf("WebView ACTION_CANCEL", touchEnded), heard.takeLast(2))
    }

    @Test
    fun placeIsRejectedOnceTheActivityIsGone() {
        activity.finish()
        // The call still gets an answer after finish: a rejection.
        assertFalse(place(frame).getBoolean("success"))
    }
}
