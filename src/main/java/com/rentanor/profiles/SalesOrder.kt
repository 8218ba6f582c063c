/*
 * Holds one sales order's header fields, customer, payment mode, delivery proof photos and product
 * items as mutable properties with defaults, so it can be built empty and filled later; Java
 * serialization succeeds only if each nested type is serializable too.
 */
package com.rentanor.profiles

import com.rentanor.enums.DocumentType

import java.io.Serializable

/**
 * Open for subclassing; documentType defaults to SALES_ORDER, and amounts, dates and times stay
 * strings.
 */
open class SalesOrder (
    var id: String = "",
    var productQty: Int = 0,
    var date: String = "",
    var time: String = "",
    var zoneCode: String = "",
    var customer: Customer = Customer(),
    var deliveryAddress: String = "",
    var paymentAmount: String = "",
    var status: String = "",
    var paymentMethod: String = "",
    var paymentStatus: String = "",
    var paymentRef: String = "",
    var timestampEnd: String = "",
    var deliveryProofPhoto: ArrayList<Photo> = arrayListOf(),
    var paymentMode: PaymentMode = PaymentMode(),
    var productitems: ArrayList<ProductItem> = arrayListOf(),
    var documentType: DocumentType = DocumentType.SALES_ORDER
) : Serializable
