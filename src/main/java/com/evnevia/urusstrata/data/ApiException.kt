/*
 * Pairs an HTTP status code with a message that also becomes the exception's message.
 */
package com.evnevia.urusstrata.data

class ApiException(
    val statusCode: Int,
    override val message: String,
) : Exception(message)
