/*
 * Holds one statement line; debit, credit and balance are strings, so no arithmetic happens here.
 */
package com.rentanor.profiles

import java.io.Serializable

data class Statement(
    var date: String = "",
    var description: String = "",
    var documentNumber: String = "",
    var status: String = "",
    var debit: String = "",
    var credit: String = "",
    var balance: String = ""
): Serializable
