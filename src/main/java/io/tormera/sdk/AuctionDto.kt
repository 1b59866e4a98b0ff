/*
 * Gson-mapped bid data from an auction response; a missing JSON key leaves its field null, and
 * toString prints all three fields.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class AuctionDto(
    @SerializedName("bid_cpi")
    val bidCpi: Double?,

    @SerializedName("bid_cpm")
    val bidCpm: Int?,

    @SerializedName("platform")
    val platform: String?
) {
    override fun toString(): String {
        return "AuctionDTO(bidCpi=$bidCpi, bidCpm=$bidCpm, platform=$platform)"
    }
}
