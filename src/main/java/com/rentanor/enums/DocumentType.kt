/*
 * Pairs each document kind with a display label, and maps a label back to its constant.
 */
package com.rentanor.enums

enum class DocumentType(val displayName: String) {
    NONE("NONE"),
    INVOICE("Invoice"),
    SALES_ORDER("Sales Order"),
    CASH_BILL("Cash Bill"),
    STOCK_IN("Stock In"),
    STOCK_OUT("Stock Out"),
    STOCK_TRF("Stock Transfer"),
    STOCK_ADJ("Stock Adjustment"),
    RETURN_ORDER("Return Order"),
    TEMP_RECEIPT("Temporary Receipt"),
    RECEIPT("Receipt");

    companion object {
        fun getEnum(displayName:String): DocumentType {
            DocumentType.values().forEach {
                if (it.displayName == displayName){
                    return it
                }
            }
            // Matching is exact and case-sensitive, so an unknown label such as "sales order"
            // falls back to NONE instead of throwing.
            return DocumentType.values().first()
        }
    }
}
