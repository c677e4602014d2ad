// Stands in for com.telteria.wilddogauth.core.result.AuthResult of the Telteria (Wilddog) auth SDK (not served): the signed-in user.
package com.telteria.wilddogauth.core.result;

import com.telteria.wilddogauth.model.TelteriaUser;

public class AuthResult {
    private final TelteriaUser telteriaUser;

    public AuthResult(TelteriaUser telteriaUser) {
        this.telteriaUser = telteriaUser;
    }

    public TelteriaUser getTelteriaUser() {
        return telteriaUser;
    }
}
