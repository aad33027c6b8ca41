/*
 * Holds one immutable snapshot of the owner screen state; being a data class, it is changed by
 * copy, which keeps every field not named.
 */
package com.evnevia.urusstrata.ui

import com.evnevia.urusstrata.data.InvoiceItem
import com.evnevia.urusstrata.data.LedgerAccount
import com.evnevia.urusstrata.data.OwnerUser
import com.evnevia.urusstrata.data.PaymentAccount
import com.evnevia.urusstrata.data.PropertyItem
import com.evnevia.urusstrata.data.ReceiptItem

/**
 * The defaults describe startup: booting is true, the user is not authenticated, HOME is selected,
 * no user or property is chosen, all lists are empty and there is no checkout URL or message.
 */
data class OwnerUiState(
    val booting: Boolean = true,
    val authenticated: Boolean = false,
    val loading: Boolean = false,
    val user: OwnerUser? = null,
    val selectedTab: OwnerTab = OwnerTab.HOME,
    val selectedPropertyKey: String? = null,
    val properties: List<PropertyItem> = emptyList(),
    val ledger: List<LedgerAccount> = emptyList(),
    val invoices: List<InvoiceItem> = emptyList(),
    val receipts: List<ReceiptItem> = emptyList(),
    val payAccounts: List<PaymentAccount> = emptyList(),
    val checkoutUrl: String? = null,
    val statusMessage: String? = null,
    val errorMessage: String? = null
)
