/*
 * Lists the three ledger filter choices, each carrying a Malay display label.
 */
package com.evnevia.urusstrata.ui

enum class LedgerFilter(val label: String) {
    ALL("Semua"),
    CHARGES("Caj"),
    PAYMENTS("Bayaran")
}
