/*
 * Keeps all ARCore use in one object. create builds an ArCoreSource video source that reports
 * failures through onFailed, status reads telemetry only from such a source, and check decides
 * whether AR can start. check looks at availability first, may prompt for an install only on a
 * user tap, and then calls probe. probe opens a throwaway Session just to test AUTOMATIC depth and
 * closes it whatever the outcome. Every result, including any exception, becomes a Check with a
 * readable reason instead of escaping.
 */
package com.cydelor.lbf

import android.app.Activity
import android.content.Context
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.pedro.encoder.input.sources.video.VideoSource

/**
 * Single home for the app's ARCore contact points.
 */
object ArCoreGate {

    fun create(ctx: Context, onFailed: (String) -> Unit): VideoSource = ArCoreSource(ctx, onFailed)

    /** ARCore telemetry for AR-engine sources, null otherwise. */
    fun status(src: VideoSource): ArStatus? = (src as? ArCoreSource)?.status

    data class Check(val ok: Boolean, val reason: String)

    /** Availability + session-creation probe without keeping a session. */
    fun check(activity: Activity, userTap: Boolean): Check {
        return try {
            val apk = ArCoreApk.getInstance()
            val av = apk.checkAvailability(activity)
            when {
                av.isTransient -> Check(false, "ARCore availability still being checked, try again")
                !av.isSupported -> Check(false, "ARCore not supported on this phone (${av.name})")
                // The device is supported but ARCore is not installed or is outdated. Only a user
                // tap may start the install prompt. Any result other than INSTALLED, such as a
                // pending request, reports failure until check runs again.
                av != ArCoreApk.Availability.SUPPORTED_INSTALLED -> {
                    if (!userTap) Check(false, "ARCore (Google Play Services for AR) is not installed")
                    else when (apk.requestInstall(activity, true)) {
                        ArCoreApk.InstallStatus.INSTALLED -> probe(activity)
                        else -> Check(false, "ARCore install requested: finish it, then switch Perspective on again")
                    }
                }
                else -> probe(activity)
            }
        } catch (e: Exception) {
            Check(false, "ARCore unavailable: ${e.javaClass.simpleName}")
        }
    }

    private fun probe(ctx: Context): Check {
        var session: Session? = null
        return try {
            session = Session(ctx)
            when {
                !session.isDepthModeSupported(Config.DepthMode.AUTOMATIC) ->
                    Check(false, "Depth not supported on this phone")
                else -> Check(true, "ready")
            }
        } catch (e: Exception) {
            Check(false, "ARCore session failed: ${e.javaClass.simpleName}")
        } finally {
            runCatching { session?.close() }
        }
    }
}
