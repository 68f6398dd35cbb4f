/*
 * Failure type raised by update steps, carrying a user-facing message and an optional cause.
 */
package com.teldavo.lychee.update

class UpdateException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
