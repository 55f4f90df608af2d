/*
 * Watches one opportunity's fullscreen display and, when that display is destroyed from outside,
 * tries to relaunch it from the focused foreground Activity. start records when the display was
 * hidden, using visibility messages from the shared displayMessages flow. handleExternalDestroy
 * admits one incident at a time and calls attemptDisplayRecovery. That method checks the
 * preconditions, waits for a foreground Activity, launches the display through launchDisplay and
 * then waits for a matching DisplayReady message. Each outcome is reported through
 * sendDiagnosticEvent. If start was never called, no hide time is recorded and the background age
 * check is skipped.
 */
package com.unity3d.ads.adplayer

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.utils.Logger
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.FocusState
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

internal class DisplayRecoverer(
    private val opportunityId: String,
    private val adObject: AdObject?,
    private val sessionRepository: SessionRepository,
    private val focusRepository: FocusRepository,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val context: Context,
    private val orientationRepository: OrientationRepository,
    private val showOptions: AndroidShowOptions
) {
    companion object {
        /**
         * Set to true on every relaunch intent so the started display can tell it is a recovery
         * reattach.
         */
        const val EXTRA_RECOVERY_REATTACH = "isRecoveryReattach"

        /**
         * Each of the two waits in attemptDisplayRecovery gets its own budget, so one attempt can
         * take about 10 seconds.
         */
        private const val RECOVERY_TIMEOUT_MS = 5_000L
        const val DEFAULT_MAX_BACKGROUND_AGE_MS = 30_000L

        /**
         * Logs the call, does nothing for a null intent, and passes the intent to detectAdClick
         * before starting the Activity. Exceptions from startActivity reach the runCatching in
         * launchDisplay.
         */
        @JvmStatic
        fun safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            BrandSafetyUtils.detectAdClick(intent, "com.unity3d.ads")
            context.startActivity(intent)
        }
    }

    /**
     * Cleared only after a successful recovery. After a failed or errored attempt, later calls
     * keep returning true without trying again.
     */
    private val incidentInProgress = AtomicBoolean(false)

    /**
     * The elapsedRealtime value when the display was first reported hidden. It is 0 while the
     * display is visible or has never been hidden.
     */
    private val displayHiddenAtMs = AtomicLong(0L)

    /**
     * Returns true only after a DisplayReady for this opportunityId arrives. Each early exit sends
     * exactly one failure event with its reason.
     */
    private suspend fun attemptDisplayRecovery(taskRemoved: Boolean): Boolean {
        sendDiagnosticEvent("native_show_display_recovery_attempt", adObject = adObject)

        if (adObject?.webViewLessLoadingRequiredData != null) {
            fail("webview_less_unsupported")
            return false
        }
        if (taskRemoved) {
            fail("task_removed")
            return false
        }

        // Example: hidden at 100000, now 135000, so the age is 35000, which is above the 30000
        // default and fails.
        val hiddenAt = displayHiddenAtMs.get()
        if (hiddenAt != 0L &&
            SystemClock.elapsedRealtime() - hiddenAt > maxBackgroundAgeMs()
        ) {
            fail("background_age_exceeded")
            return false
        }

        // Wait for a focused Activity, other than the fullscreen display itself, to start from
        val foregroundActivity = withTimeoutOrNull(RECOVERY_TIMEOUT_MS) {
            // A state is skipped if it is not Focused, its Activity reference is cleared, or it is
            // the display itself. The wait continues until another Activity is focused.
            focusRepository.focusState
                .mapNotNull { state ->
                    val candidate = (state as? FocusState.Focused)?.activity?.get()
                    if (candidate !is FullScreenWebViewDisplay) candidate else null
                }
                .first()
        } ?: run {
            fail("foreground_timeout")
            return false
        }

        // Multi-activity guard
        val hostActivity = adObject?.activity?.get()
        // A null host, either absent or already cleared, accepts any foreground Activity.
        if (hostActivity != null && hostActivity != foregroundActivity) {
            fail("host_mismatch")
            return false
        }

        val confirmed = withTimeoutOrNull(RECOVERY_TIMEOUT_MS) {
            // The launch waits until the collector has subscribed, so a DisplayReady emitted right
            // after startActivity can still be matched.
            val listenerStarted = CompletableDeferred<Unit>()
            val displayReady = async {
                AndroidFullscreenWebViewAdPlayer.displayMessages
                    .onStart { listenerStarted.complete(Unit) }
                    .first { it is DisplayMessage.DisplayReady && it.opportunityId == opportunityId }
            }
            listenerStarted.await()

            // A failed launch cancels the waiting child and yields null. This is reported as
            // confirm_timeout, the same as a real timeout.
            launchDisplay(foregroundActivity).onFailure {
                displayReady.cancel()
                return@withTimeoutOrNull null
            }

            displayReady.await()
        } ?: run {
            fail("confirm_timeout")
            return false
        }

        sendDiagnosticEvent("native_show_display_recovery_success", adObject = adObject)
        return true
    }

    /**
     * All failures share one event name. The reason entry tells them apart.
     */
    private fun fail(reason: String) {
        sendDiagnosticEvent(
            "native_show_display_recovery_failure",
            null,
            mapOf("reason" to reason),
            adObject = adObject
        )
    }

    /**
     * Carries the opportunityId, the show options as JSON text if present, the orientation of the
     * resumed Activity and the reattach marker.
     */
    private fun getIntent(context: Context, intentFlag: Int): Intent {
        return Intent(context, FullScreenWebViewDisplay::class.java).apply {
            putExtra("opportunityId", opportunityId)
            showOptions.unityAdsShowOptions?.let {
                putExtra("showOptions", JSONObject(it).toString())
            }
            addFlags(intentFlag)
            putExtra(
                "orientation",
                orientationRepository.resumedActivityOrientation.value
            )
            putExtra(EXTRA_RECOVERY_REATTACH, true)
        }
    }

    private fun launchDisplay(context: Context): Result<Unit> {
        val defaultFlags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
        // A configured value of 0 means unset and selects NEW_TASK plus NO_ANIMATION.
        val launchFlags = sessionRepository.nativeConfiguration.overwriteIntentFlagActivity
            .takeIf { it != 0 }
            ?: defaultFlags
        return runCatching {
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, getIntent(context, launchFlags))
        }
            .recoverCatching { throwable ->
                if (launchFlags == defaultFlags) {
                    throw throwable
                }
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(
                    context,
                    getIntent(context, defaultFlags),
                )
            }
    }

    /**
     * A flag of 0 gives 30000 ms. For example, a flag of 45000 becomes 45000L.
     */
    private fun maxBackgroundAgeMs(): Long =
        sessionRepository.featureFlags.recoverFullscreenDisplayMaxBackgroundAgeMs
            .takeIf { it != 0 }
            ?.toLong()
            ?: DEFAULT_MAX_BACKGROUND_AGE_MS

    /**
     * The collector runs in the caller's scope until that scope is cancelled. Repeated hidden
     * messages keep the earliest hide time through compareAndSet.
     */
    fun start(scope: CoroutineScope) {
        AndroidFullscreenWebViewAdPlayer.displayMessages
            .filterIsInstance<DisplayMessage.VisibilityChanged>()
            .filter { it.opportunityId == opportunityId }
            .onEach {
                if (it.isVisible) {
                    displayHiddenAtMs.set(0L)
                } else {
                    displayHiddenAtMs.compareAndSet(0L, SystemClock.elapsedRealtime())
                }
            }
            .launchIn(scope)
    }

    /**
     * Does not stop the visibility collector started by start. That collector ends only with its
     * scope.
     */
    fun stop() {
        AdTaskRemovalDetectionService.stop(context)
    }

    /**
     * Handles the fullscreen display being destroyed from outside. Unless [destroyed] is set,
     * a relaunch of the fullscreen WebView is attempted. Calls made while an incident is
     * already in progress return `true` right away.
     * @return `true` if the display was recovered or an incident is already in progress;
     *         `false` otherwise.
     */
    suspend fun handleExternalDestroy(destroyed: Boolean): Boolean {
        if (!incidentInProgress.compareAndSet(false, true)) {
            return true
        }

        return try {
            sendDiagnosticEvent("native_show_display_external_destroy", adObject = adObject)
            // Read on every incident, even when destroyed is true and no recovery is attempted.
            val taskRemoved = AdTaskRemovalDetectionService.consumeTaskRemoved()
            // If destroyed is true, the && short-circuits, so recovery is skipped and the result
            // is false.
            val recovered = !destroyed && attemptDisplayRecovery(taskRemoved)
            if (recovered) incidentInProgress.set(false)
            recovered
        } catch (ce: CancellationException) {
            // Rethrow so the calling coroutine stays cancellable.
            throw ce
        } catch (_: Throwable) {
            // Any other error becomes false and leaves incidentInProgress set.
            false
        }
    }
}
