/*
 * A Receipt is a Document with a cheque number and a list of receipt documents.
 */
package com.rentanor.profiles

class Receipt (
        var chequeNumber: String = "",
        var documents: ArrayList<ReceiptDocument> = ArrayList()
) : Document() {

}
