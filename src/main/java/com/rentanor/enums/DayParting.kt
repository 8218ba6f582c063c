/*
 * Splits the day into two plain constants carrying no data.
 */
package com.rentanor.enums

enum class DayParting {
    MORNING,
    AFTERNOON
}
