/*
 * Ad record pairing a format and advertising info with the object id TormeraAd requires.
 */
package io.tormera.sdk

open class AdInstance(
    val type: AdFormat,
    override val objectId: String,
    val advertising: AdInfo,
) : TormeraAd
