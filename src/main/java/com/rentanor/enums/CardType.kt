/*
 * Declares four plain enum constants with no fields or behaviour attached.
 */
package com.rentanor.enums

enum class CardType {
    BAR,
    LINE,
    PIE,
    CARD
}
