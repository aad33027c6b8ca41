/*
 * Immutable value pairing an owner's id with their name and email.
 */
package com.evnevia.urusstrata.data

data class OwnerUser(
    val id: String,
    val name: String,
    val email: String
)
