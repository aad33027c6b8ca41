/*
 * One account's ledger: text totals, ending balance and its ordered event lines.
 */
package com.evnevia.urusstrata.data

data class LedgerAccount(
    val databaseCode: String,
    val unitNo: String,
    val totalCharges: String,
    val totalPayments: String,
    val endingBalance: String,
    val events: List<LedgerEvent>,
)
