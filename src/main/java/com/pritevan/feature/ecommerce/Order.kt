/*
 * Turns an order into JSON with its id, status and items, each item serialized by CartItem.toJson.
 */
package com.pritevan.feature.ecommerce

import org.json.JSONArray
import org.json.JSONObject

class Order(val orderID: String, val status: String, val items: List<CartItem>) {

    fun toJson(): JSONObject = JSONObject().put("orderID", orderID).put("status", status)
        .put("items", JSONArray(items.map { it.toJson() }))
}
