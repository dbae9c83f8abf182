/*
 * Tests the engine's pieces directly, without the bridge: fromCss turning CSS frames into whole
 * device-pixel frames or null, placeClippedContent sizing a wrapper to a clip, NativeUIClippedView
 * reporting the start and end of each touch sequence, and NativeUIWindowInteraction telling a page
 * only of its first touch and last end. Views come from the Robolectric application, and each rule
 * is driven by direct calls.
 */
package io.github.miretia.engine

import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that placing, touching and scrolling rest on. */
@RunWith(RobolectricTestRunner::class)
class NativeUIRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * JSONObject.put with null removes the key, so css(null) has no x.
     */
    private fun css(x: Any?, width: Any? = 10) = JSONObject().put("x", x).put("y", 0).put("width", width).put("height", 10)

    @Test
    fun cssFramesBecomeWholeDevicePixelsOrNull() {
        // x 10.3 × 2.5 = 25.75 becomes the whole 26, width 0 stays 0 and height 10 × 2.5 = 25;
        // bounds then adds the offset, as (5, 7) shows.
        val frame = NativeUIPixelFrame.fromCss(css(10.3, 0), 2.5f)!!
        assertEquals(RectF(26f, 0f, 26f, 25f), frame.bounds(0f, 0f))
        assertEquals(RectF(31f, 7f, 31f, 32f), frame.bounds(5f, 7f))
        // A missing or non-number field, a negative size, a value past 2^30 - 1 pixels, an
        // unusable density.
        for ((value, density) in listOf(
            css(null) to 1f, css("1") to 1f, css(0, -1) to 1f, css(1 shl 30) to 1f,
            css(0) to 0f, css(0) to Float.NaN, null to 1f
        )) {
            assertNull(NativeUIPixelFrame.fromCss(value, density))
        }
    }

    @Test
    fun placingShowsOnlyTheClippedFrame() {
        val wrapper = FrameLayout(context)
        val content = View(context)
        wrapper.addView(content)
        // The wrapper rounds the intersection's size up; the content keeps the frame's.
        assertEquals(true, wrapper.placeClippedContent(content, RectF(0f, 0f, 20.5f, 10f), RectF(10f, 0f, 20.2f, 10f)))
        assertEquals(listOf(10f, 11, 10, -10f, 21), listOf(wrapper.x, wrapper.layoutParams.width, wrapper.layoutParams.height, content.x, content.layoutParams.width))

        val good = RectF(0f, 0f, 10f, 10f)
        // A zero width, a width far too large, a NaN edge and a frame missing the clip all fail;
        // the wrapper is made visible before each, so the check sees it hidden.
        for (bad in listOf(RectF(0f, 0f, 0f, 10f), RectF(0f, 0f, 2_000_000f, 10f), RectF(Float.NaN, 0f, 10f, 10f), RectF(20f, 20f, 30f, 30f))) {
            wrapper.visibility = View.VISIBLE
            assertFalse(wrapper.placeClippedContent(content, bad, good))
            assertEquals(View.INVISIBLE, wrapper.visibility)
        }
        val elsewhere = Executors.newSingleThreadExecutor().submit { wrapper.placeClippedContent(content, good, good) }
        // Called off the main thread it throws IllegalStateException, which the executor wraps in
        // ExecutionException.
        assertTrue(assertThrows(ExecutionException::class.java) { elsewhere.get() }.cause is IllegalStateException)
    }

    @Test
    fun aClippedViewReportsEachTouchSequence() {
        val taken = mutableListOf<Boolean>()
        val view = NativeUIClippedView(View(context).apply { isClickable = true })
        view.interaction = { taken += it }
        // Both are laid out so the point (5, 5) falls inside each.
        view.layout(0, 0, 10, 10)
        view.content.layout(0, 0, 10, 10)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0))
        }
        // Each DOWN reports true and each UP or CANCEL false, one pair per sequence.
        assertEquals(listOf(true, false, true, false), taken)
        // A DOWN that no child takes closes its sequence at once.
        taken.clear()
        // Unclickable content takes no DOWN.
        view.content.isClickable = false
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertEquals(listOf(true, false), taken)
    }

    @Test
    fun thePageHearsOfTheFirstNativeTouchAndTheLastEnd() {
        val webView = WebView(context)
        val heard = mutableListOf<Any>()
        NativeUIWindowInteraction.pages[webView] = { _, data -> heard += data.getBoolean("active") }
        // Two hosts share one WebView; other belongs to a WebView without a page, so its touch is
        // dropped.
        val (one, two) = List(2) { NativeUIScrollHosting(webView, View(context)) }
        val other = NativeUIScrollHosting(WebView(context), View(context))
        for ((host, active) in listOf(one to false, one to true, two to false, two to true, other to true, one to true, one to false, two to false)) {
            NativeUIWindowInteraction.nativeTouch(host, active)
        }
        // Falses for untouched hosts, the second host's true and one's repeated true add nothing;
        // one's end leaves two touching, so only two's end is heard as false.
        assertEquals(listOf(true, false), heard)
        // pages lives in a shared object, so the entry is removed to keep it out of later tests.
        NativeUIWindowInteraction.pages.remove(webView)
    }
}
