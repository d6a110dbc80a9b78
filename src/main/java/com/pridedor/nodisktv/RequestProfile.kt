/*
 * Named pairing of a user agent with a header name-to-value map.
 */
package com.pridedor.nodisktv

data class RequestProfile(
    val name: String,
    val userAgent: String,
    val headers: Map<String, String>
)
