/*
 * Runs UI work only while an activity is alive. The action runs on the UI thread if the activity
 * is non-null and neither finishing nor destroyed; otherwise unavailable runs instead.
 */
package io.github.miretia.engine

import android.app.Activity

internal object NativeUIActivityLifecycle {
    @JvmStatic
    fun isAvailable(activity: Activity?): Boolean {
        return activity != null && !activity.isFinishing && !activity.isDestroyed
    }

    @JvmStatic
    fun runOnUiThread(
        activity: Activity?,
        unavailable: Runnable,
        action: Runnable
    ) {
        if (activity == null) {
            unavailable.run()
            return
        }
        activity.runOnUiThread {
            // The check runs when the block executes, not when it is posted.
            if (!isAvailable(activity)) {
                unavailable.run()
                return@runOnUiThread
            }
            action.run()
        }
    }
}
