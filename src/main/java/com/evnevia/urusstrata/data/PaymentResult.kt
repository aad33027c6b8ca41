/*
 * Immutable value carrying a payment's id, status, checkout URL and idempotentReplay flag.
 */
package com.evnevia.urusstrata.data

data class PaymentResult(
    val paymentId: String,
    val paymentStatus: String,
    val checkoutUrl: String,
    val idempotentReplay: Boolean
)
