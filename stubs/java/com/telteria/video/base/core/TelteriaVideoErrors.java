// Stands in for com.telteria.video.base.core.TelteriaVideoErrors of the Telteria video base SDK (not served): the shared error constants.
package com.telteria.video.base.core;

import com.telteria.video.base.TelteriaVideoError;

public class TelteriaVideoErrors {
    public static final TelteriaVideoError TOKEN_INVALID = new TelteriaVideoError(40101, "Token is invalid.");
    public static final TelteriaVideoError TOKEN_EXPIRED = new TelteriaVideoError(40102, "Token has expired.");
    public static final TelteriaVideoError COULD_NOT_GET_CONFIG = new TelteriaVideoError(41001, "Could not get client config.");
    public static final TelteriaVideoError CONVERSATION_CONNECT_FAILED = new TelteriaVideoError(41006, "Conversation connect failed.");
}
