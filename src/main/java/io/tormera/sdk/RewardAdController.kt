/*
 * Manages one rewarded ad. The ad is prepared ahead of time and marked in AdStorage by ad id,
 * shown on request, and then another is prepared.
 */
package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RewardAdController(
    context: SdkContext,
    logger: Logger
) : AdController(context, logger) {

    val adStorage: AdStorage = context.adStorage()

    /**
     * The work runs on dispatcher. A new ad is created only when none is ready, storage has not
     * marked this ad id as prepared, discard is false and nothing is showing. With discard true,
     * an existing ready ad is released and its flag cleared.
     */
    override fun prepare(discard: Boolean) {
        CoroutineScope(dispatcher).launch {
            val isPreparedForCurrentAdId = adStorage.isPrepared(adConfig.ad.adId)

            if ((readyToShowAd == null) && !isPreparedForCurrentAdId && !discard && !isShowing) {
                val newAd = createAd()
                adPreparer.prepare(newAd)
                readyToShowAd = newAd
                adStorage.setPrepared(adConfig.ad.adId, true)
            } else {
                readyToShowAd?.let {
                    if (discard) {
                        adPreparer.release(it)
                        readyToShowAd = null
                        adStorage.setPrepared(adConfig.ad.adId, false)
                    }
                }
            }
        }
    }

    /**
     * The click is recorded whether or not an ad is ready. The final prepare() starts preparing
     * the next ad.
     */
    override fun show(activity: Activity, clickSource: AdContext) {
        isReady()

        onClick(clickSource)

        if (isReady()) {
            isShowing = true
            display(activity)
        }

        prepare()
    }
}
