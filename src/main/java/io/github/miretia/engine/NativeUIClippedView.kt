/*
 * Every touch sequence is reported to interaction as true on DOWN and false on UP or CANCEL.
 * Placement delegates to placeClippedContent with the wrapped content.
 */
package io.github.miretia.engine

import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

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
