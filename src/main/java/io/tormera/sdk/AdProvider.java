package io.tormera.sdk;

/**
 * Single-method interface whose getAnalytics returns an AnalyticsService.
 */
public interface AdProvider {
    AnalyticsService getAnalytics();
}
