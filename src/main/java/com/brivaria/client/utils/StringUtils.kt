/*
 * Date-formatting helpers, such as two-digit months for display.
 */
package com.brivaria.client.utils

object StringUtils {
    /**
     * Pads to two digits, e.g. 3 gives "03" and 12 gives "12".
     */
    fun monthFormat(month: Int): String {
        return String.format("%02d", month)
    }
}
