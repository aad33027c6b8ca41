/*
 * One ledger line with its charge, payment and running balance held as text.
 */
package com.evnevia.urusstrata.data

data class LedgerEvent(
    val date: String,
    val type: String,
    val reference: String,
    val description: String,
    val chargeAmount: String,
    val paymentAmount: String,
    val runningBalance: String,
)
