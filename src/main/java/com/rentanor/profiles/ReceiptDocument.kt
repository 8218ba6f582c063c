package com.rentanor.profiles

import java.io.Serializable

/**
 * A [ReceiptDocument] represents a document to be cleared during a receipt
 * */
data class ReceiptDocument(
    var id: String = "", var date: String = "", var description: String = "", var relationTable: String = "",
    var relationId: String = "", var documentNumber: String = "", var documentType: String = "", var debitAmount: String = "0.00",
    var creditAmount: String = "0.00", var clearedAmount: String = "0.00", var amountToClear: String = "0.00"
) : Serializable
