/*
 * Wraps an ad object loaded for the rewarded offers type and exposes loading, showing and expiry
 * notification around it. The static load builds an internal load request, hands it to the SDK
 * implementation and reports either a new wrapper or an error to the caller's LoadListener. Each
 * wrapper watches its ad object's state flow and reports expiry at most once. Show runs on a
 * coroutine scope, records the show configuration and a resolved activity on the shared ad object,
 * then calls the SDK show and maps its callbacks and enums onto the public listener and error
 * codes.
 */
package com.unity3d.ads

import android.content.Context

import com.unity3d.ads.core.data.datasource.CurrentActivityDataSource
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.AdObjectState
import com.unity3d.ads.core.data.model.ShowConfigurationInternal
import com.unity3d.ads.core.data.model.LoadAdType
import com.unity3d.ads.core.data.model.LoadConfigurationInternal
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.InternalLoadListener
import com.unity3d.ads.core.domain.SafeCallbackInvoke
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.extensions.toUUID
import com.unity3d.services.UnityAdsSDK
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.core.di.ServiceKey
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.misc.Utilities

import gatewayprotocol.v1.ErrorOuterClass

import java.lang.ref.WeakReference
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

/**
 * Holds no state of its own beyond the expiry listener; everything else is read from or written to
 * the wrapped AdObject.
 */
@UnityAdsExperimental
class RewardedOffersAd(
        private val adObject: AdObject,
        private val safeCallbackInvoke: SafeCallbackInvoke) {

    /**
     * Read only when expiry happens, so it can be assigned after construction and still be
     * notified.
     */
    var onAdExpired: AdExpiredListener<RewardedOffersAd>? = null

    init {
        // Notify the expiry listener once, when the ad object reaches the EXPIRED state.
        with(adObject) {
            // If the ad object has no player or the player has no scope, no watcher is launched
            // and onAdExpired is never called.
            adPlayer?.scope?.launch {
                    // take(1) ends the collection after the first EXPIRED value, so later
                    // emissions cannot fire the listener again.
                    state.filter { state -> state == AdObjectState.EXPIRED }
                        .take(1)
                        .collect {
                            safeCallbackInvoke {
                                onAdExpired?.onAdExpired(this@RewardedOffersAd)
                            }
                        }
                }
        }
    }

    companion object {
        @JvmStatic
        fun load(configuration: LoadConfiguration, listener: LoadListener<RewardedOffersAd>) {
            // The scope is resolved from the service registry on every call, and load returns
            // before any result is delivered.
            val loadScope: CoroutineScope = ServiceProvider.getRegistry().resolveService(ServiceKey("load_scope", CoroutineScope::class))
            loadScope.launch {
                try {
                    // Only the placement id and extras come from the caller; the three null
                    // arguments stay unset for this ad type.
                    val loadConfigRequest = LoadConfigurationInternal(
                        configuration.placementId,
                        null,
                        null,
                        null,
                        configuration.extras.toMap(),
                        LoadAdType.REWARDED_OFFERS
                    )

                    // A fresh random id per load call; show uses an id derived from the ad
                    // object's opportunity id instead.
                    val objectId = UUID.randomUUID()

                    val unityAdsLoadOptions =
                        UnityAdsLoadOptions().apply {
                            this.objectId = objectId.toString()
                            this.loadConfiguration = loadConfigRequest
                        }

                    UnityAdsImplementation.getInstance().load(
                            configuration.placementId,
                            unityAdsLoadOptions,
                            object : InternalLoadListener {
                                override fun onAdLoadFail(error: UnityAdsError) {
                                    // Failure goes through the same onAdLoaded callback, with a
                                    // null ad and a non-null error.
                                    listener.onAdLoaded(null, error)
                                }
                                override fun onAdLoaded(adObject: AdObject) {
                                    // Each successful load produces a new wrapper, which starts
                                    // its own expiry watcher in init.
                                    val newAd = RewardedOffersAd(
                                            adObject,
                                            ServiceProvider.getRegistry().resolveService(ServiceKey(instanceClass = SafeCallbackInvoke::class))
                                    )
                                    listener.onAdLoaded(newAd, null)
                                }
                            })

                } catch (exception: Throwable) {
                    // Any throwable raised inside the try, such as during request building or the
                    // load call, is reported as PUBLIC_ERROR_CODE_INIT_UNKNOWN with the exception
                    // message appended.
                    Utilities.wrapCustomerListener {
                        listener.onAdLoaded(
                                null,
                                UnityAdsError(
                                        ErrorOuterClass.PublicErrorCode.PUBLIC_ERROR_CODE_INIT_UNKNOWN.number,
                                        "Unity Ads SDK load failed due to unexpected error: ${exception.message}"
                                )
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns immediately; all work and every listener callback happen later on the show scope.
     */
    fun show(context: Context, configuration: ShowConfiguration? = null, listener: RewardedOffersShowListener? = null) {
        val showScope: CoroutineScope = ServiceProvider.getRegistry().resolveService(ServiceKey("show_scope", CoroutineScope::class))

        showScope.launch {
            // With a null configuration the request gets a null custom reward string and an empty
            // extras map.
            val showConfigRequest = ShowConfigurationInternal(
                configuration?.customRewardString,
                configuration?.extras ?: emptyMap()
            )

            val unityAdsShowOptions =
                UnityAdsShowOptions().apply {
                    objectId = adObject.opportunityId.toUUID().toString()
                    this.showConfiguration = showConfigRequest
                }

            // Written onto the shared ad object before show, so later steps can read the
            // configuration and reward string from it.
            adObject.showConfiguration = configuration
            adObject.playerServerId = configuration?.customRewardString

            val currentActivityDataSource: CurrentActivityDataSource = ServiceProvider.getRegistry().resolveService(ServiceKey(instanceClass = CurrentActivityDataSource::class))
            val sendDiagnosticEvent: SendDiagnosticEvent = ServiceProvider.getRegistry().resolveService(ServiceKey(instanceClass = SendDiagnosticEvent::class))
            val sessionRepository: SessionRepository = ServiceProvider.getRegistry().resolveService(ServiceKey(instanceClass = SessionRepository::class))

            // commitExtras receives the activity as first read, before resolveEffectiveActivity
            // may replace it.
            var activity = currentActivityDataSource.currentActivity
            commitExtras(context, activity, configuration)

            activity = resolveEffectiveActivity(
                context,
                activity,
                adObject,
                sendDiagnosticEvent,
                sessionRepository,
            )

            // Stored weakly so the ad object does not keep the activity alive; a null result
            // clears it.
            adObject.activity = activity?.let { WeakReference(it) }

            UnityAdsSDK().show(adObject.placementId, unityAdsShowOptions, object : com.unity3d.ads.core.data.model.Listeners {
                override fun onClick(placementId: String) {
                    listener?.onClicked(this@RewardedOffersAd)
                }

                override fun onComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
                    // Exhaustive over the two completion states, e.g. SKIPPED reaches the listener
                    // as ShowFinishState.SKIPPED.
                    val showFinishState = when (state) {
                        UnityAds.UnityAdsShowCompletionState.SKIPPED -> ShowFinishState.SKIPPED
                        UnityAds.UnityAdsShowCompletionState.COMPLETED -> ShowFinishState.COMPLETED
                    }
                    listener?.onCompleted(this@RewardedOffersAd, showFinishState)
                }

                override fun onError(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
                    // Only three show errors have dedicated public codes; any other value maps to
                    // PUBLIC_ERROR_CODE_SHOW_INTERNAL.
                    val publicErrorCode = when (error) {
                        UnityAds.UnityAdsShowError.TIMEOUT -> ErrorOuterClass.PublicErrorCode.PUBLIC_ERROR_CODE_TIMEOUT
                        UnityAds.UnityAdsShowError.EXPIRED -> ErrorOuterClass.PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_EXPIRED
                        UnityAds.UnityAdsShowError.ALREADY_SHOWING -> ErrorOuterClass.PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_ALREADY_SHOWN
                        else -> ErrorOuterClass.PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_INTERNAL
                    }
                    // The error text comes from getShowErrorMsg for the mapped public code, not
                    // from the message parameter.
                    listener?.onFailed(
                        this@RewardedOffersAd,
                        UnityAdsError(publicErrorCode.number, getShowErrorMsg(publicErrorCode))
                    )
                }

                // Reward and leave-application events produce no call on the public listener.
                override fun onRewarded(placementId: String) {
                }

                override fun onStart(placementId: String) {
                    listener?.onStarted(this@RewardedOffersAd)
                }

                override fun onLeftApplication(placementId: String) {
                }
            })
        }
    }
}
