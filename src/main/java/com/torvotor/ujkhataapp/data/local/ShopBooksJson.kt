/*
 * Converts four domain types to and from one generic record shape, where the type-specific fields
 * live in a JSON string and a fixed kind tag names the type. Each record overload writes fields
 * into a JSONObject under their property names, and each reader parses that text through obj and
 * rebuilds the object. The readers use opt* lookups with defaults, so missing keys load as empty
 * or zero values. Readers never check kind, so callers must pick the reader that matches the row's
 * kind.
 */
package com.torvotor.ujkhataapp.data.local

import com.torvotor.ujkhataapp.data.model.Karigar
import com.torvotor.ujkhataapp.data.model.KarigarTxn
import com.torvotor.ujkhataapp.data.model.Purchase
import com.torvotor.ujkhataapp.data.model.ShopOrder
import com.torvotor.ujkhataapp.data.model.ShopRecord
import com.torvotor.ujkhataapp.data.model.StockAudit
import org.json.JSONArray
import org.json.JSONObject

/** Karigar / order / purchase / audit ↔ the generic ShopRecord row. */
object ShopBooksJson {

    /**
     * A karigar carries no photo, so photoId is written empty, and id, time and updatedAt stay in
     * record columns rather than the JSON.
     */
    fun record(k: Karigar) = ShopRecord(
        id = k.id, kind = "KARIGAR",
        data = JSONObject().put("name", k.name).put("phone", k.phone)
            .put("work", k.work).put("notes", k.notes).toString(),
        photoId = "", time = k.time, updatedAt = k.updatedAt
    )

    /**
     * optString yields an empty string for absent keys, so partial rows still load; the result is
     * null only when data is not valid JSON.
     */
    fun karigar(r: ShopRecord): Karigar? = obj(r)?.let {
        Karigar(
            id = r.id, name = it.optString("name"), phone = it.optString("phone"),
            work = it.optString("work"), notes = it.optString("notes"),
            time = r.time, updatedAt = r.updatedAt
        )
    }

    fun record(x: KarigarTxn) = ShopRecord(
        id = x.id, kind = "KARIGAR_TXN",
        data = JSONObject()
            .put("karigarId", x.karigarId).put("type", x.type)
            .put("description", x.description).put("purity", x.purity)
            .put("weight", x.weight).put("touchPercent", x.touchPercent)
            .put("wastagePercent", x.wastagePercent).put("pieces", x.pieces)
            .put("amount", x.amount).put("orderId", x.orderId).toString(),
        photoId = "", time = x.time, updatedAt = x.updatedAt
    )

    /**
     * A row missing its keys reads as an "ISSUE" entry with zero weight, percentages, pieces and
     * amount, and an empty karigarId.
     */
    fun karigarTxn(r: ShopRecord): KarigarTxn? = obj(r)?.let {
        KarigarTxn(
            id = r.id, karigarId = it.optString("karigarId"),
            type = it.optString("type", "ISSUE"),
            description = it.optString("description"), purity = it.optString("purity"),
            weight = it.optDouble("weight", 0.0),
            touchPercent = it.optDouble("touchPercent", 0.0),
            wastagePercent = it.optDouble("wastagePercent", 0.0),
            pieces = it.optInt("pieces", 0), amount = it.optDouble("amount", 0.0),
            orderId = it.optString("orderId"), time = r.time, updatedAt = r.updatedAt
        )
    }

    /**
     * The order's own kind goes into the JSON under "kind", separate from the record kind "ORDER".
     * Advances are nested as whatever ShopJson.paymentsToJson returns.
     */
    fun record(x: ShopOrder) = ShopRecord(
        id = x.id, kind = "ORDER",
        data = JSONObject()
            .put("number", x.number).put("kind", x.kind)
            .put("customerName", x.customerName).put("customerPhone", x.customerPhone)
            .put("description", x.description).put("itemType", x.itemType)
            .put("purity", x.purity).put("weight", x.weight).put("estimate", x.estimate)
            .put("advances", ShopJson.paymentsToJson(x.advances))
            .put("dueDate", x.dueDate).put("status", x.status).put("karigarId", x.karigarId)
            .put("notes", x.notes).put("deliveredAt", x.deliveredAt).toString(),
        photoId = x.photoId, time = x.time, updatedAt = x.updatedAt
    )

    /**
     * optString gives the stored advances value back as text, and paymentsFromJson parses it.
     * Missing values default to kind "ORDER", status "PENDING", and 0 for number, dueDate and
     * deliveredAt.
     */
    fun order(r: ShopRecord): ShopOrder? = obj(r)?.let {
        ShopOrder(
            id = r.id, number = it.optInt("number", 0), kind = it.optString("kind", "ORDER"),
            customerName = it.optString("customerName"),
            customerPhone = it.optString("customerPhone"),
            description = it.optString("description"), itemType = it.optString("itemType"),
            purity = it.optString("purity"), weight = it.optDouble("weight", 0.0),
            estimate = it.optDouble("estimate", 0.0),
            advances = ShopJson.paymentsFromJson(it.optString("advances")),
            dueDate = it.optLong("dueDate", 0L), status = it.optString("status", "PENDING"),
            karigarId = it.optString("karigarId"), photoId = r.photoId,
            notes = it.optString("notes"), deliveredAt = it.optLong("deliveredAt", 0L),
            time = r.time, updatedAt = r.updatedAt
        )
    }

    /**
     * Unlike karigar rows, purchases keep their photoId in the record column.
     */
    fun record(x: Purchase) = ShopRecord(
        id = x.id, kind = "PURCHASE",
        data = JSONObject()
            .put("number", x.number).put("source", x.source)
            .put("partyName", x.partyName).put("partyPhone", x.partyPhone)
            .put("partyId", x.partyId).put("description", x.description)
            .put("purity", x.purity).put("grossWeight", x.grossWeight)
            .put("lessWeight", x.lessWeight).put("touchPercent", x.touchPercent)
            .put("rate", x.rate).put("amount", x.amount).put("paid", x.paid)
            .put("payMode", x.payMode).put("notes", x.notes).toString(),
        photoId = x.photoId, time = x.time, updatedAt = x.updatedAt
    )

    /**
     * Amount and paid are read as stored, not recomputed from the weights, touch and rate. Missing
     * values default to source "CUSTOMER" and payMode "Cash".
     */
    fun purchase(r: ShopRecord): Purchase? = obj(r)?.let {
        Purchase(
            id = r.id, number = it.optInt("number", 0),
            source = it.optString("source", "CUSTOMER"),
            partyName = it.optString("partyName"), partyPhone = it.optString("partyPhone"),
            partyId = it.optString("partyId"), description = it.optString("description"),
            purity = it.optString("purity"), grossWeight = it.optDouble("grossWeight", 0.0),
            lessWeight = it.optDouble("lessWeight", 0.0),
            touchPercent = it.optDouble("touchPercent", 0.0),
            rate = it.optDouble("rate", 0.0), amount = it.optDouble("amount", 0.0),
            paid = it.optDouble("paid", 0.0), payMode = it.optString("payMode", "Cash"),
            photoId = r.photoId, notes = it.optString("notes"),
            time = r.time, updatedAt = r.updatedAt
        )
    }

    /**
     * Every audit is written with the same id, "stock-audit", so all audits share one record key.
     * startedAt travels in the time column, and the foundIds set is turned into a list for
     * JSONArray.
     */
    fun record(a: StockAudit) = ShopRecord(
        id = "stock-audit", kind = "AUDIT",
        data = JSONObject()
            .put("foundIds", JSONArray(a.foundIds.toList()))
            .put("unknownCodes", JSONArray(a.unknownCodes)).toString(),
        photoId = "", time = a.startedAt, updatedAt = a.updatedAt
    )

    /**
     * foundIds is rebuilt as a set, so repeated ids collapse. Blank codes are dropped on the way
     * in.
     */
    fun audit(r: ShopRecord): StockAudit? = obj(r)?.let {
        StockAudit(
            startedAt = r.time,
            foundIds = strings(it.optJSONArray("foundIds")).toSet(),
            unknownCodes = strings(it.optJSONArray("unknownCodes")),
            updatedAt = r.updatedAt
        )
    }

    /**
     * A missing array gives an empty list rather than null, so audits saved without these keys
     * still load.
     */
    private fun strings(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until a.length()) {
            // Elements that read as blank text are skipped, so ["A1", "", "B2"] yields ["A1",
            // "B2"].
            val s = a.optString(i)
            if (s.isNotBlank()) out.add(s)
        }
        return out
    }

    /**
     * runCatching absorbs the parse exception from malformed data, so every reader returns null
     * instead of throwing.
     */
    private fun obj(r: ShopRecord): JSONObject? =
        runCatching { JSONObject(r.data) }.getOrNull()
}
