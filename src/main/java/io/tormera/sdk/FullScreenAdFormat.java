/*
 * The two full-screen ad kinds: rewarded and interstitial.
 */
package io.tormera.sdk;

public enum FullScreenAdFormat {
    REWARDED,
    INTERSTITIAL
}
