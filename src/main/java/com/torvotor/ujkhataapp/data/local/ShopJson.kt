/*
 * Converts invoice lines, old-gold lines and payments to and from JSON array strings, one JSON
 * object per item. Each writer uses a fixed set of keys, and its matching reader looks up those
 * same keys, so a renamed key on one side silently becomes a default on the other. Every reader
 * goes through objects(), which turns blank, malformed or non-array input into an empty list.
 * Missing keys are filled with defaults rather than raising errors.
 */
package com.torvotor.ujkhataapp.data.local

import com.torvotor.ujkhataapp.data.model.InvoiceLine
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.data.model.OldGoldLine
import org.json.JSONArray
import org.json.JSONObject

/** JSON (de)serialisation helpers for invoice lines, old-gold lines and payments. */
object ShopJson {

    /**
     * Writes one object per line with fifteen keys; these key names must stay identical to the
     * ones read in linesFromJson.
     */
    fun linesToJson(lines: List<InvoiceLine>): String {
        val array = JSONArray()
        lines.forEach { line ->
            array.put(JSONObject()
                .put("stockId", line.stockId).put("tagNo", line.tagNo)
                .put("description", line.description).put("category", line.category)
                .put("purity", line.purity)
                .put("grossWeight", line.grossWeight).put("netWeight", line.netWeight)
                .put("rate", line.rate).put("wastagePercent", line.wastagePercent)
                .put("makingType", line.makingType).put("makingValue", line.makingValue)
                .put("stoneCharges", line.stoneCharges).put("huid", line.huid)
                .put("pieces", line.pieces).put("costPrice", line.costPrice))
        }
        return array.toString()
    }

    /**
     * Missing keys fall back to defaults: numbers become 0.0, strings become empty, pieces becomes
     * 1 and makingType becomes PER_GRAM. For example, an object holding only "tagNo" gives a line
     * with zero weights, zero rate and one piece.
     */
    fun linesFromJson(json: String): List<InvoiceLine> = objects(json).map { obj ->
        InvoiceLine(
            stockId = obj.optString("stockId"),
            tagNo = obj.optString("tagNo"),
            description = obj.optString("description"),
            category = obj.optString("category"),
            purity = obj.optString("purity"),
            grossWeight = obj.optDouble("grossWeight", 0.0),
            netWeight = obj.optDouble("netWeight", 0.0),
            rate = obj.optDouble("rate", 0.0),
            wastagePercent = obj.optDouble("wastagePercent", 0.0),
            makingType = obj.optString("makingType", "PER_GRAM"),
            makingValue = obj.optDouble("makingValue", 0.0),
            stoneCharges = obj.optDouble("stoneCharges", 0.0),
            huid = obj.optString("huid"),
            pieces = obj.optInt("pieces", 1),
            costPrice = obj.optDouble("costPrice", 0.0),
        )
    }

    fun oldGoldToJson(items: List<OldGoldLine>): String {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject()
                .put("description", item.description).put("purity", item.purity)
                .put("weight", item.weight).put("rate", item.rate)
                .put("deductionPercent", item.deductionPercent))
        }
        return array.toString()
    }

    /**
     * Missing numeric keys read as 0.0, so an old-gold item with no deductionPercent is treated as
     * having no deduction.
     */
    fun oldGoldFromJson(json: String): List<OldGoldLine> = objects(json).map { obj ->
        OldGoldLine(
            description = obj.optString("description"),
            purity = obj.optString("purity"),
            weight = obj.optDouble("weight", 0.0),
            rate = obj.optDouble("rate", 0.0),
            deductionPercent = obj.optDouble("deductionPercent", 0.0),
        )
    }

    /**
     * Time is written as a JSON number so that paymentsFromJson can read it back with optLong.
     */
    fun paymentsToJson(items: List<InvoicePayment>): String {
        val array = JSONArray()
        items.forEach { payment ->
            array.put(JSONObject().put("id", payment.id).put("amount", payment.amount)
                .put("mode", payment.mode).put("note", payment.note).put("time", payment.time))
        }
        return array.toString()
    }

    /**
     * When a key is absent, mode defaults to "Cash" and time defaults to 0.
     */
    fun paymentsFromJson(json: String): List<InvoicePayment> = objects(json).map { obj ->
        InvoicePayment(
            id = obj.optString("id"),
            amount = obj.optDouble("amount", 0.0),
            mode = obj.optString("mode", "Cash"),
            note = obj.optString("note"),
            time = obj.optLong("time", 0L),
        )
    }

    /**
     * Shared parser for all three readers, so each reader handles bad input the same way.
     */
    private fun objects(json: String): List<JSONObject> {
        if (json.isBlank()) return emptyList()
        // Text that is not a JSON array is swallowed here. For example, "{" or "{}" yields an
        // empty list instead of an exception.
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        // Elements that are not objects come back null from optJSONObject and are dropped. For
        // example, [{"a":1}, 5] yields one object.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }
}
