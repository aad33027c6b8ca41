/*
 * Per-unit payment settings; amounts are kept as strings, and paymentTarget may be null.
 */
package com.evnevia.urusstrata.data

data class PaymentAccount(
    val databaseCode: String,
    val unitNo: String,
    val outstandingAmount: String,
    val paymentEnabled: Boolean,
    val minimumAmount: String,
    val maximumAmount: String,
    val paymentTarget: String?
)
