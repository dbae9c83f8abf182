/*
 * Every touch sequence is reported to interaction as true on DOWN and false on UP or CANCEL.
 * Placement delegates to placeClippedContent with the wrapped content.
 *
 * Positions a wrapper FrameLayout over the visible part of a frame. Its content keeps the full
 * frame size but is shifted so that only the clipped portion shows. valid() screens both
 * rectangles before placeClippedContent computes their intersection and writes the layout params
 * and positions.
 */
package io.github.miretia.engine

import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.ceil

// Wraps a native control so that rendering and touch hit-testing are both
// limited to the wrapper's clip, and reports when a touch on it starts or ends.
internal class NativeUIClippedView(val content: View) : FrameLayout(content.context) {
    var interaction: ((Boolean) -> Unit)? = null

    init {
        clipChildren = true
        clipToPadding = true
        addView(content)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> interaction?.invoke(true)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> interaction?.invoke(false)
        }

        val handled = super.dispatchTouchEvent(ev)
        // If no child takes the DOWN, no later event of this gesture arrives here, so the
        // interaction just opened is closed at once.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && !handled) {
            interaction?.invoke(false)
        }
        return handled
    }

    fun place(frame: RectF, clip: RectF): Boolean {
        return placeClippedContent(content, frame, clip)
    }
}

// Coordinates must lie in `[-1M, 1M]`. RectF stores Float so values beyond
// ±Float.MAX_VALUE become ±∞; `abs(v) <= Float.MAX_VALUE` rejects ±∞ and NaN
// in one step.
internal fun RectF.valid(): Boolean {
    return sequenceOf(left, top, right, bottom).all { value ->
        abs(value) <= Float.MAX_VALUE && -1_000_000f <= value && value <= 1_000_000f
    } &&
        width() > 0f &&
        height() > 0f
}

// Places a native control (`content`) that must follow a frame (`frame`)
// clipped by `clip`. The wrapper is positioned to the intersection of the two
// so child hit-testing and rendering agree; the content is laid out at the
// full frame size offset by the negative wrapper origin.
//
// Must be called on the main thread; otherwise it throws
// `IllegalStateException`.
//
// Returns `false` and hides the wrapper when frame or clip is invalid, or
// when intersect leaves no rectangle.
internal fun FrameLayout.placeClippedContent(
    content: View,
    frame: RectF,
    clip: RectF
): Boolean {
    check(Looper.myLooper() == Looper.getMainLooper())
    // This is a copy of frame, because intersect overwrites its receiver with the intersection.
    val renderRect = RectF(frame)
    if (!frame.valid() || !clip.valid() || !renderRect.intersect(clip)) {
        visibility = View.INVISIBLE
        return false
    }

    // Sizes are rounded up so that a fractional edge is not cut off; for example, an intersection
    // 10.2 wide gives an 11-pixel wrapper.
    val wrapperWidth = ceil(renderRect.width()).toInt()
    val wrapperHeight = ceil(renderRect.height()).toInt()
    val wrapperParams = layoutParams ?: FrameLayout.LayoutParams(wrapperWidth, wrapperHeight)
    // Layout params are reassigned only when the size changes, because setting them requests a new
    // layout.
    if (layoutParams == null ||
        wrapperParams.width != wrapperWidth ||
        wrapperParams.height != wrapperHeight
    ) {
        wrapperParams.width = wrapperWidth
        wrapperParams.height = wrapperHeight
        layoutParams = wrapperParams
    }
    x = renderRect.left
    y = renderRect.top

    val contentWidth = ceil(frame.width()).toInt()
    val contentHeight = ceil(frame.height()).toInt()
    val contentParams = content.layoutParams
    if (contentParams.width != contentWidth || contentParams.height != contentHeight) {
        contentParams.width = contentWidth
        contentParams.height = contentHeight
        content.layoutParams = contentParams
    }
    // Example: with frame left 50 and clip left 80, the wrapper x is 80 and the content x is -30,
    // so the first 30 pixels of the content fall outside the wrapper.
    content.x = frame.left - renderRect.left
    content.y = frame.top - renderRect.top
    visibility = View.VISIBLE
    return true
}
