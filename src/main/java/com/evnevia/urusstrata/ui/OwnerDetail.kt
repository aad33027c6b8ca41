/*
 * Models a detail view as exactly one of three cases, each wrapping a single invoice, receipt or
 * ledger event item and giving a fixed Malay title, so a when over it can be exhaustive.
 */
package com.evnevia.urusstrata.ui

import com.evnevia.urusstrata.data.InvoiceItem
import com.evnevia.urusstrata.data.LedgerEvent
import com.evnevia.urusstrata.data.ReceiptItem

sealed interface OwnerDetail {
    val title: String

    data class Invoice(val item: InvoiceItem) : OwnerDetail {
        override val title: String = "Butiran Invois"
    }

    data class Receipt(val item: ReceiptItem) : OwnerDetail {
        override val title: String = "Butiran Resit"
    }

    data class Event(val item: LedgerEvent) : OwnerDetail {
        override val title: String = "Butiran Transaksi"
    }
}
