/*
 * Wraps a sales order as the one subtype of this sealed hierarchy.
 */
package com.rentanor.profiles

sealed class SalesOrderDataItem {
    data class DocumentItem(val salesOrder: SalesOrder) : SalesOrderDataItem()
}
