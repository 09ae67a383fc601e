package com.pritevan.feature.ecommerce

import org.json.JSONObject

/** One line of a contact's cart or order; only itemPrice may be left out. */
class CartItem(val productID: String, val name: String, val sku: String, val qty: Int, val itemPrice: Double?) {

    fun toJson(): JSONObject = JSONObject().put("productID", productID).put("name", name).put("sku", sku)
        .put("qty", qty).put("itemPrice", itemPrice)
}
