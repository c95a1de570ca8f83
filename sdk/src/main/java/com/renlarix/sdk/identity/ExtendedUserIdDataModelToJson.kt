/*
 * Turns extended user IDs into JSON and merges them into a bid request at user.ext.eids. Each
 * provider yields one object per entry of extendedIds, each with a source and a uids array of id
 * and atype pairs.
 */
package com.renlarix.sdk.identity

import com.renlarix.sdk.StabilityHelper
import org.json.JSONArray
import org.json.JSONObject

internal fun UserId.toJson(): JSONObject =
    JSONObject().apply {
        put("id", id)
        put("atype", agentType)
    }

/**
 * providerMode is not written, and uids keep their list order.
 */
internal fun ExtendedUserId.toJson(): JSONObject =
    JSONObject().apply {
        val uidsJsonArray = JSONArray()
        for (userId in uids) {
            uidsJsonArray.put(userId.toJson())
        }

        put("source", source)
        put("uids", uidsJsonArray)
    }

internal fun ExtendedUserIdProvider.toJsonList(): List<JSONObject> {
    val list = mutableListOf<JSONObject>()

    for (extendedId in extendedIds) {
        list.add(extendedId.toJson())
    }

    return list
}

internal fun List<ExtendedUserIdProvider>.includeInRtbRequestJson(requestJson: JSONObject) {
    try {
        // Returning before any lookup leaves the request untouched, so no empty user or ext node
        // appears.
        if (isEmpty()) {
            return
        }
        val eidsJsonList = mutableListOf<JSONObject>()
        for (eidsProvider in this) {
            val eidsJsonObject = eidsProvider.toJsonList()
            eidsJsonList.addAll(eidsJsonObject)
        }
        if (eidsJsonList.isEmpty()) {
            return
        }

        val userJson: JSONObject =
            if (requestJson.has("user")) {
                requestJson.getJSONObject("user")
            } else {
                JSONObject().also {
                    requestJson.put("user", it)
                }
            }

        val extJson: JSONObject =
            if (userJson.has("ext")) {
                userJson.getJSONObject("ext")
            } else {
                JSONObject().also {
                    userJson.put("ext", it)
                }
            }

        val eidsJsonArray: JSONArray =
            if (extJson.has("eids")) {
                extJson.getJSONArray("eids")
            } else {
                JSONArray().also {
                    extJson.put("eids", it)
                }
            }

        // Appending keeps eids already present, so a second call adds the same entries again.
        for (jsonObject in eidsJsonList) {
            eidsJsonArray.put(jsonObject)
        }
    } catch (e: Throwable) {
        StabilityHelper.logException(
            this,
            e
        )
    }
}
