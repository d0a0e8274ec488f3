/*
 * Holds each screen's route pattern, where names in braces are placeholders, and, for screens that
 * take arguments, a helper that builds a concrete route by inserting the values. The route
 * property keeps the pattern, while the helper output is what a caller navigates with, so both
 * must list the same segments in the same order.
 */
package com.torvotor.ujkhataapp.presentation.navigation

sealed class Screen(val route: String) {
    object Login : Screen("login")
    object Customers : Screen("customers")
    object Entries : Screen("entries/{customerId}") {
        /**
         * Values are inserted as given, e.g. route("c1") yields entries/c1.
         */
        fun route(customerId: String) = "entries/$customerId"
    }
    object SubEntries : Screen("subentries/{customerId}/{entryId}") {
        fun route(customerId: String, entryId: String) = "subentries/$customerId/$entryId"
    }
    object Payments : Screen("payments/{customerId}/{entryId}/{subEntryId}") {
        fun route(customerId: String, entryId: String, subEntryId: String) =
            "payments/$customerId/$entryId/$subEntryId"
    }
    object Storage   : Screen("storage")
    object Analytics : Screen("analytics")
    object Calculator : Screen("calculator")

    object ShopUdhaar : Screen("shop/udhaar")
    object ShopPurchases : Screen("shop/purchases")
    object ShopOrders : Screen("shop/orders")
    object ShopKarigars : Screen("shop/karigars")
    object ShopKarigar : Screen("shop/karigar/{karigarId}") {
        fun route(karigarId: String) = "shop/karigar/$karigarId"
    }
    /**
     * All four query arguments are optional, and each builder sets only some; e.g. edit("b7")
     * yields shop/bill/editor?id=b7, leaving from, kind and scan absent.
     */
    object BillEditor : Screen("shop/bill/editor?id={id}&from={from}&kind={kind}&scan={scan}") {
        fun new(kind: String) = "shop/bill/editor?kind=$kind"
        fun edit(id: String) = "shop/bill/editor?id=$id"
        /**
         * Pairs the estimate's id as from with a fixed kind of SALE.
         */
        fun fromEstimate(id: String) = "shop/bill/editor?from=$id&kind=SALE"
        fun scan() = "shop/bill/editor?kind=SALE&scan=true"
    }
    object InvoiceDetail : Screen("shop/bill/{invoiceId}") {
        fun route(invoiceId: String) = "shop/bill/$invoiceId"
    }

    object ShopAudit : Screen("shop/audit")
}
