/*
 * Holds one business document's header fields, linked parties, warehouses, totals and stock lines
 * as a mutable record that Java serialization can write and read.
 */
package com.rentanor.profiles

import com.rentanor.enums.DocumentType
import java.io.Serializable

/**
 * Every property has a default, so a no-argument instance can be built and then filled field by
 * field. Totals and counts are kept as strings. Java serialization also needs each nested profile
 * type held here to be Serializable.
 */
open class Document(
    var id:String = "",
    var number:String = "",
    var date:String = "",
    var customer: Customer = Customer(),
    var site: Site = Site(),
    var vendor: Vendor = Vendor(),
    var referenceNumber:String = "",
    var invoiceNumber:String = "",
    var remark:String = "",
    var billingMode:String = "",
    var stockPosting:String = "",
    var arPosting:String = "",
    var route: Route = Route(),
    var warehouse: Warehouse = Warehouse(),
    var warehouseFrom: Warehouse = Warehouse(),
    var warehouseTo: Warehouse = Warehouse(),
    var priceGroup: PriceGroup = PriceGroup(),
    var totalItem:String = "",
    var totalAmount:String = "",
    var totalDiscountAmount:String = "",
    var receivedFrom:String = "",
    var receivedBy:String = "",
    var payBy:String = "",
    var chequeNo:String = "",
    var status:String = "",
    var paymentMode: PaymentMode = PaymentMode(),
    var stockItems: ArrayList<StockItem> = arrayListOf(),
    var documentType: DocumentType = DocumentType.NONE
) :
    Serializable
