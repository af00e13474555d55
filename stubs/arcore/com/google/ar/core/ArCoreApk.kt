/*
 * Stand-in for ARCore's ArCoreApk: answers as a supported phone with ARCore installed.
 */
package com.google.ar.core

import android.app.Activity
import android.content.Context

class ArCoreApk private constructor() {
    enum class Availability(val isTransient: Boolean, val isSupported: Boolean) { SUPPORTED_INSTALLED(false, true) }
    enum class InstallStatus { INSTALLED }

    /**
     * The result here is fixed, whereas ARCore itself can also report unsupported or not-installed
     * devices.
     */
    fun checkAvailability(context: Context): Availability = Availability.SUPPORTED_INSTALLED
    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus = InstallStatus.INSTALLED

    companion object {
        private val instance = ArCoreApk()
        fun getInstance(): ArCoreApk = instance
    }
}
