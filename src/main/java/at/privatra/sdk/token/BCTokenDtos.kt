/*
 * Turns the token backend's JSON bodies into plain holders. Each fromJson parses the text into a
 * JSONObject, reads keys through the private extension helpers and passes the values to the
 * constructor. Limit and Overlay can also write themselves back with toJson, and their fromJson
 * reads that output again. A null body makes json!! throw NullPointerException. Text that is not a
 * JSON object makes the JSONObject constructor throw JSONException.
 */
package at.privatra.sdk.token

import org.json.JSONArray
import org.json.JSONObject

// Answers of the token backend, read from their JSON bodies.

internal class BCTokenDtoSecurityMode(val isSignature: Boolean) {
    companion object {
        /**
         * A missing signature key reads as false.
         */
        fun fromJson(json: String?): BCTokenDtoSecurityMode =
            BCTokenDtoSecurityMode(JSONObject(json!!).optBoolean("signature", false))
    }
}

internal class BCTokenDtoOnboardedCardsCount(val count: Int) {
    companion object {
        /**
         * A missing count reads as 0, the same as a real zero.
         */
        fun fromJson(json: String?): BCTokenDtoOnboardedCardsCount =
            BCTokenDtoOnboardedCardsCount(JSONObject(json!!).optInt("count", 0))
    }
}

internal class BCTokenDtoWebViewUrl(val url: String?) {
    companion object {
        fun fromJson(json: String?): BCTokenDtoWebViewUrl =
            BCTokenDtoWebViewUrl(JSONObject(json!!).optStringOrNull("url"))
    }
}

internal class BCTokenDtoTutorial(val pages: List<BCTokenDtoTutorialPage>?) {
    companion object {
        /**
         * A missing pages array leaves pages null rather than empty. Each page field is null when
         * its key is missing or null.
         */
        fun fromJson(json: String?): BCTokenDtoTutorial =
            BCTokenDtoTutorial(JSONObject(json!!).optJSONArray("pages")?.objects()?.map {
                BCTokenDtoTutorialPage(it.optStringOrNull("title"), it.optStringOrNull("text"), it.optStringOrNull("image_url"))
            })
    }
}

internal class BCTokenDtoTutorialPage(val title: String?, val text: String?, val imageUrl: String?)

internal class BCTokenDtoCardMenu(val walletSection: BCTokenDtoCardMenuSection?, val cardSections: List<BCTokenDtoCardMenuSection>?) {
    companion object {
        fun fromJson(json: String?): BCTokenDtoCardMenu {
            val o = JSONObject(json!!)
            // Either part is null when its key is missing. optJSONObject and optJSONArray also
            // return null for a value of the wrong type.
            return BCTokenDtoCardMenu(
                o.optJSONObject("wallet_section")?.let { BCTokenDtoCardMenuSection.from(it) },
                o.optJSONArray("card_sections")?.objects()?.map { BCTokenDtoCardMenuSection.from(it) })
        }
    }
}

internal class BCTokenDtoCardMenuSection(val id: String?, val name: String?, val logoUrl: String?, val items: List<BCTokenDtoCardMenuItem>) {
    companion object {
        /**
         * Missing items give an empty list, unlike card_sections, so callers can iterate a
         * section's items without a null check.
         */
        fun from(o: JSONObject) = BCTokenDtoCardMenuSection(
            o.optStringOrNull("id"), o.optStringOrNull("name"), o.optStringOrNull("logo_url"),
            o.optJSONArray("items")?.objects()?.map {
                BCTokenDtoCardMenuItem(it.optStringOrNull("id"), it.optStringOrNull("title"), it.optStringOrNull("url"), it.optStringOrNull("icon_url"))
            } ?: emptyList())
    }
}

internal class BCTokenDtoCardMenuItem(val id: String?, val title: String?, val url: String?, val iconUrl: String?)

internal class BCTokenDtoLimit(val amount: Int?, val used: Int?, val currency: String?, val period: String?) {
    /**
     * put with a null value removes the key. So BCTokenDtoLimit(500, null, "EUR", "month") writes
     * no used key, and fromJson reads used back as null.
     */
    fun toJson(): String = JSONObject().put("amount", amount).put("used", used).put("currency", currency).put("period", period).toString()

    companion object {
        fun fromJson(json: String?): BCTokenDtoLimit {
            val o = JSONObject(json!!)
            return BCTokenDtoLimit(o.optIntOrNull("amount"), o.optIntOrNull("used"), o.optStringOrNull("currency"), o.optStringOrNull("period"))
        }
    }
}

internal class BCTokenDtoOverlay(val type: String?, val title: String?, val message: String?) {
    fun toJson(): String = JSONObject().put("type", type).put("title", title).put("message", message).toString()

    companion object {
        fun fromJson(json: String?): BCTokenDtoOverlay {
            val o = JSONObject(json!!)
            return BCTokenDtoOverlay(o.optStringOrNull("type"), o.optStringOrNull("title"), o.optStringOrNull("message"))
        }
    }
}

/**
 * isNull is true for a missing key and for JSON null, and both give null.
 */
private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * A value that getInt cannot turn into an int throws JSONException.
 */
private fun JSONObject.optIntOrNull(key: String): Int? = if (isNull(key)) null else getInt(key)

/**
 * Walks indexes 0 to length minus 1. Any element that is not an object throws JSONException, and
 * an empty array gives an empty list.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
