/*
 * Lists the four owner tabs, each with a display title; HOME is the default tab in OwnerUiState.
 */
package com.evnevia.urusstrata.ui

enum class OwnerTab(val title: String) {
    HOME("Utama"),
    LEDGER("Ledger"),
    PAYMENTS("Bayaran"),
    PROFILE("Profil")
}
