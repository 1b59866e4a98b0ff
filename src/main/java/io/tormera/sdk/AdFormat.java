/*
 * The three ad kinds a request can target: rewarded, interstitial, banner.
 */
package io.tormera.sdk;

public enum AdFormat {
    REWARDED,
    INTERSTITIAL,
    BANNER
}
