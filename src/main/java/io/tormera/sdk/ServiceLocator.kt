/*
 * Holds the app's four services and destroys them all together.
 */
package io.tormera.sdk

internal class ServiceLocator(private val logger: Logger) : AppRepository {

    override lateinit var advertising: AdvertisingService
    override lateinit var event: EventService
    override lateinit var reward: RewardService
    override lateinit var analytics: AnalyticsService

    /**
     * All four properties must be assigned first. An unset lateinit throws when read.
     */
    override fun destroy() {
        listOf(advertising, event, reward, analytics).forEach(Disposable::destroy)
    }
}
