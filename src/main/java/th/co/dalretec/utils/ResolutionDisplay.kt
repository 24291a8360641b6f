/*
 * Returns the current mode of the default display for any Context.
 */
package th.co.dalretec.utils

import android.content.Context
import android.view.Display
import android.view.WindowManager

class ResolutionDisplay {
    companion object {
        /**
         * Callable as an extension only where the companion's members are in scope.
         */
        fun Context.windowsSize(): Display.Mode {
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

            val defaultDisplay = windowManager.defaultDisplay
            return defaultDisplay.mode
        }
    }

}
