/*
 * Fetches the shop config and builds a Shop from its plans, note, contact and QR images,
 * tolerating missing arrays.
 */
package com.beans.music.account

import com.beans.music.core.Http

import org.json.JSONObject

/** 拉商店配置（套餐 + 收款码）。 */
private suspend fun shop(): AccountManager.Shop {
    // If the primary host fails, the same path is fetched once from the backup host. Other servers
    // rethrow the error.
    val r = try {
        Http.get("${AccountManager.server}/tuoz1/shop")
    } catch (e: Throwable) {
        // 主机连接失败 → 自动切到备用主机再试一次
        if (AccountManager.server == "https://api.example:8443") Http.get("https://fallback.example:9528/tuoz1/shop") else throw e
    }
    val s = JSONObject(r.text).getJSONObject("shop")
    val plansArr = s.optJSONArray("plans")
    // Non-object plan entries are dropped, and missing fields default to 0 or empty text.
    val plans = (0 until (plansArr?.length() ?: 0)).mapNotNull {
        val o = plansArr?.optJSONObject(it) ?: return@mapNotNull null
        AccountManager.Plan(o.optInt("days"), o.optString("title"), o.optString("price"))
    }
    val qrArr = s.optJSONArray("qrImages")
    // Empty QR strings are removed, and a missing array yields an empty list.
    val qrs = qrArr?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } } ?: emptyList()
    return AccountManager.Shop(plans, s.optString("note"), s.optString("contact"), qrs)
}
