/*
 * Serializable pairing of a photo name with its Base64-encoded content.
 */
package com.rentanor.profiles

import java.io.Serializable

data class Photo(
    var name: String = "",
    var base64: String = ""
): Serializable {
    /**
     * Keeps only the first 10 characters of base64, so printing a photo never outputs the whole
     * encoded payload.
     */
    override fun toString(): String {
        return "Photo(name=$name, base64=${base64.take(10)})"
    }
}
