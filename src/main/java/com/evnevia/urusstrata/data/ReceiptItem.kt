/*
 * Receipt record for a unit; its date and amount are plain strings, and no field is nullable.
 */
package com.evnevia.urusstrata.data

data class ReceiptItem(
    val databaseCode: String,
    val unitNo: String,
    val reference: String,
    val receiptDate: String,
    val description: String,
    val paymentAmount: String
)
