/*
 * Immutable value holding one auction's bid figures and platform, with hand-written equality and
 * hashing over all three fields.
 */
package io.tormera.sdk

internal class StorableAdAuction(
    val bidCpi: Double,
    val bidCpm: Int,
    val platform: String,
) {

    override fun toString(): String {
        return "StorableAdAuction(bidCpi=$bidCpi, bidCpm=$bidCpm, platform=$platform)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StorableAdAuction) return false
        return bidCpi.equals(other.bidCpi) &&
                bidCpm == other.bidCpm &&
                platform == other.platform
    }

    override fun hashCode(): Int {
        var result = bidCpi.hashCode()
        // bidCpm is an Int, so it is added directly as its own hash.
        result = 31 * result + bidCpm
        result = 31 * result + platform.hashCode()
        return result
    }
}
