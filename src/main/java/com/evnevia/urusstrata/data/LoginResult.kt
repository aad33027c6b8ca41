/*
 * Holds the access token, its expiry text and the signed-in owner from login.
 */
package com.evnevia.urusstrata.data

data class LoginResult(
    val accessToken: String,
    val expiresAt: String,
    val user: OwnerUser,
)
