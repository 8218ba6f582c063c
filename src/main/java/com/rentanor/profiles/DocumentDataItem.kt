/*
 * Lets one list mix customer-name header rows with document rows.
 */
package com.rentanor.profiles

sealed class DocumentDataItem {
    data class DocumentItem(val document: Document): DocumentDataItem()
    data class DocumentHeader(val customerName: String): DocumentDataItem()
}
