/*
 * Holds constants shared between the senders and receivers of local broadcasts.
 */
package com.brivaria.client

object Constants {
    /**
     * Sent as the "ACTION" extra of a local broadcast; an enum is Serializable, so receivers read
     * it back with getSerializableExtra.
     */
    enum class ACTION {
        ACTION_FINISH
    }
}
