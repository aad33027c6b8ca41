/*
 * One invoice row tagged with its account code and unit, all values kept as text.
 */
package com.evnevia.urusstrata.data

data class InvoiceItem(
    val databaseCode: String,
    val unitNo: String,
    val reference: String,
    val invoiceDate: String,
    val dueDate: String?,
    val description: String,
    val totalAmount: String,
)
