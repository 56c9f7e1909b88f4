/*
 * Checks and requests the app's battery-optimization exemption through the platform power manager
 * and system settings screen, reporting each outcome as a boolean instead of throwing.
 */
package com.zenvaren.twog.call

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object BatteryOptimizationExemption {
    fun isGranted(context: Context): Boolean {
        // A missing power service counts as not granted.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun request(context: Context): Boolean {
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // True means only that the settings screen was launched, not that the user granted the
        // exemption.
        return try {
            context.startActivity(intent)
            true
        } catch (e: RuntimeException) {
            false
        }
    }
}
