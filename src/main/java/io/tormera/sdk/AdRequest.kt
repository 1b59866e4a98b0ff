package io.tormera.sdk

/**
 * What the SDK asks the ad server for: the manifest of this app.
 */
class AdRequest(val apiKey: String, val bundleId: String)

class AdResponse(val manifest: ManifestDTO)
