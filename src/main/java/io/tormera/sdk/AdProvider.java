package io.tormera.sdk;

/**
 * Single-method interface whose getInfo returns an AnalyticsService.
 */
public interface AdProvider {
    AnalyticsService getInfo();
}
