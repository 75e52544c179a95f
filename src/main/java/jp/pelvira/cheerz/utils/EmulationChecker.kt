/*
 * Guesses whether the app runs on an emulator from two signals: placeholder-looking battery
 * readings and a Build field read through reflection. Either signal is enough. The companion
 * function is the only entry point and builds a fresh checker for each call.
 */
package jp.pelvira.cheerz.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build

class EmulationChecker private constructor(private val context: Context) {
  private fun isEmulated(): Boolean {
    return getFakeBattery() || isQEMU()
  }

  private fun getFakeBattery(): Boolean {
    val ifilter = IntentFilter().apply {
      addAction(Intent.ACTION_BATTERY_CHANGED)
    }
    // Registering a null receiver only returns the last sticky battery broadcast; when there is
    // none the answer is false.
    val batteryStatus: Intent = context.registerReceiver(null, ifilter)
        ?: return false
    return when (batteryStatus.action) {
      Intent.ACTION_BATTERY_CHANGED -> {
        val health: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
        val scale: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0)
        val voltage: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
        val temp: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
        val tech: String? = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
        // Missing extras default to 0, so health 0 and temperature 0 together with a scale of 100
        // mark readings that look filled in rather than measured.
        val fakeBoolean1 = health == 0 && scale == 100 && temp == 0
        // Also flags a voltage outside 1 to 9999 with an empty or "Unknown" battery technology.
        val fakeBoolean2 = scale == 100 && (voltage <= 0 || voltage  >= 10000)
            && temp == 0 && (tech != null && (tech.isEmpty() || tech == "Unknown"))
        fakeBoolean1 || fakeBoolean2
      }
      else -> {
        false
      }
    }
  }

  private fun isQEMU(): Boolean {
    var qemu = false
    try {
      // The field is looked up by reflection; if it is missing or unreadable, the exception leaves
      // the result false.
      val field = Build::class.java.getDeclaredField("IS_EMULATOR")
      qemu = field.getBoolean(null)
    } catch (e: Exception) {
      // ignore
    }
    return qemu
  }

  companion object {
    fun isEmulated(context: Context) = EmulationChecker(context).isEmulated()
  }
}
