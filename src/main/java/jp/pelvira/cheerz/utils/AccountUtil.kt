/*
 * Gives the serial number of the Android user running the app, or a fixed value once setEmulated()
 * has been called. toServer() reduces any serial to one of three codes.
 */
package jp.pelvira.cheerz.utils

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.UserManager

object AccountUtil {
    private var forceNumber: Long? = null

    private const val EMULATED = -1L

    fun serialNumber(context: Context): Long {
        return if (forceNumber != null) {
            forceNumber!!
        } else {
            // getSerialNumberForUser needs API 17. Older devices get 0, which toServer maps to 0.
            if (Build.VERSION.SDK_INT >= 17) {
                val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
                userManager.getSerialNumberForUser(Process.myUserHandle())
            } else {
                0L
            }
        }
    }

    /**
     * From here on, every serialNumber() call returns -1 for the rest of the process. Nothing in
     * this object resets it.
     */
    fun setEmulated() {
        forceNumber = EMULATED
    }

    // 0: primary user, 2: emulated, 1: any other user
    fun toServer(serialNumber: Long): Long {
        return when (serialNumber) {
            0L -> 0L
            EMULATED -> 2L
            else -> 1L
        }
    }
}
