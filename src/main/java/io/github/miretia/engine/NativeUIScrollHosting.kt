/*
 * On DOWN the host stores a copy of the event and gives the WebView a DOWN followed by a CANCEL,
 * while the control receives the gesture normally. Once beginDrag accepts a move, the host
 * intercepts, replays the stored DOWN and forwards every later event to the WebView, remapped from
 * raw screen coordinates. UP, CANCEL and detaching all clear the state through reset.
 */
package io.github.miretia.engine

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.webkit.WebView
import android.widget.FrameLayout

// Hosts a native control above a WebView. A one-finger drag that passes the
// touch slop before the long-press timeout is forwarded to the WebView;
// other touches go to the control.
internal class NativeUIScrollHosting(
    private val webView: WebView,
    private val content: View
) : FrameLayout(content.context) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Copy of the gesture's DOWN, kept only while the gesture may still become a drag; it is
     * recycled on reset or when a second finger lands before a drag starts.
     */
    private var down: MotionEvent? = null
    private var dragging = false

    init {
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun place(frame: NativeUIPixelFrame, clip: NativeUIPixelFrame): Boolean {
        return placeClippedContent(
            content,
            frame.bounds(webView.x, webView.y),
            clip.bounds(webView.x, webView.y)
        )
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            reset()
            val topChild = getChildAt(0)
            // Returning false when the control is not shown declines the whole gesture, so no
            // later event of it reaches this host.
            if (topChild?.isShown != true) return false
            NativeUIWindowInteraction.nativeTouch(this, true)
            val sameWindow = webView.isAttachedToWindow && webView.windowToken == windowToken
            // A drag candidate is stored only when both views share a window and no ancestor
            // scales or rotates, because subtracting the WebView's screen location from raw points
            // is correct only under pure translation.
            if (sameWindow && translationOnly(this) && translationOnly(webView)) {
                down = MotionEvent.obtain(event)
                // Give the WebView the DOWN at its own coordinates, followed
                // at once by a CANCEL, so no press stays pending there.
                val cancel = MotionEvent.obtain(event)
                val origin = IntArray(2)
                webView.getLocationOnScreen(origin)
                try {
                    cancel.setLocation(
                        event.rawX - origin[0],
                        event.rawY - origin[1]
                    )
                    webView.onTouchEvent(cancel)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    webView.onTouchEvent(cancel)
                } finally {
                    cancel.recycle()
                }
            }
        } else if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN && !dragging) {
            // A second finger before a drag has started drops the drag candidate.
            down?.recycle()
            down = null
        }

        // The reset runs after dispatch so that onInterceptTouchEvent and onTouchEvent still see
        // the drag state for the final UP or CANCEL.
        return try {
            super.dispatchTouchEvent(event)
        } finally {
            if (
                event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL
            ) {
                reset()
            }
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (!beginDrag(event)) return false
        forward(event)
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With a stored DOWN, the host claims every event it receives, including a DOWN no child
        // took, so a drag can still begin here.
        if (down == null) return super.onTouchEvent(event)
        if (beginDrag(event)) forward(event)
        return true
    }

    private fun beginDrag(event: MotionEvent): Boolean {
        if (dragging) return true
        val start = down ?: return false
        if (event.actionMasked != MotionEvent.ACTION_MOVE || event.pointerCount != 1) return false
        // While no drag has started, a move after the long-press timeout never begins one, which
        // leaves long presses to the control.
        if (event.eventTime - start.eventTime >= ViewConfiguration.getLongPressTimeout()) return false
        val dx = event.rawX - start.rawX
        val dy = event.rawY - start.rawY
        // Squared distances avoid a square root; with a slop of 8, dx 6 and dy 6 give 72, above
        // 64, so the drag starts.
        if (dx * dx + dy * dy <= touchSlop * touchSlop) return false
        dragging = true
        // Stops ancestors from intercepting the gesture now that it is going to the WebView.
        parent?.requestDisallowInterceptTouchEvent(true)
        // Announce the drag before the stored DOWN is replayed to the WebView.
        NativeUIWindowInteraction.beforeNativeScroll(
            this,
            NativeUIWindowInteraction.Drag(
                start.rawX,
                start.rawY,
                dx,
                dy,
                webView
            )
        )
        forward(start)
        return true
    }

    private fun forward(event: MotionEvent) {
        if (!webView.isAttachedToWindow) return
        val origin = IntArray(2)
        webView.getLocationOnScreen(origin)
        val native = MotionEvent.obtain(event)
        try {
            // Raw screen coordinates minus the WebView's screen origin give its local coordinates,
            // relying on the translation-only check made at DOWN.
            native.setLocation(event.rawX - origin[0], event.rawY - origin[1])
            webView.dispatchTouchEvent(native)
        } finally {
            native.recycle()
        }
    }

    private fun reset() {
        NativeUIWindowInteraction.nativeTouch(this, false)
        down?.recycle()
        down = null
        dragging = false
    }

    override fun onDetachedFromWindow() {
        // Cancel a drag already forwarded to the WebView so its gesture does
        // not stay unfinished.
        if (dragging && webView.isAttachedToWindow) {
            val now = SystemClock.uptimeMillis()
            // The CANCEL carries the stored DOWN's downTime so that it belongs to the same gesture
            // the WebView already received.
            val cancel = MotionEvent.obtain(
                down?.downTime ?: now,
                now,
                MotionEvent.ACTION_CANCEL,
                0f,
                0f,
                0
            )
            try {
                webView.dispatchTouchEvent(cancel)
            } finally {
                cancel.recycle()
            }
        }
        reset()
        super.onDetachedFromWindow()
    }

    /**
     * Walks from the view up through its View ancestors; translation is allowed, but any scale or
     * rotation fails the check.
     */
    private fun translationOnly(from: View): Boolean {
        var current: View? = from
        while (current != null) {
            if (
                current.scaleX != 1f || current.scaleY != 1f ||
                current.rotation != 0f ||
                current.rotationX != 0f || current.rotationY != 0f
            ) {
                return false
            }
            current = current.parent as? View
        }
        return true
    }

    companion object {
        /**
         * True when view, or one of its View ancestors, is a host wrapping this WebView.
         */
        fun owns(view: View, webView: WebView): Boolean {
            return generateSequence(view) { current ->
                current.parent as? View
            }.filterIsInstance<NativeUIScrollHosting>().any { it.webView == webView }
        }
    }
}
