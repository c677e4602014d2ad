// Stands in for com.telteria.wilddogauth.model.TelteriaUser of the Telteria (Wilddog) auth SDK (not served): a user id and its token "<uid>.<random>".
package com.telteria.wilddogauth.model;

import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.result.GetTokenResult;

import java.util.UUID;

public class TelteriaUser {
    private final String uid;
    private String token;

    public TelteriaUser(String uid) {
        this.uid = uid;
        this.token = newToken(uid);
    }

    public String getUid() {
        return uid;
    }

    /** Already complete: the held token, or a new one when forceRefresh. */
    public synchronized Task<GetTokenResult> getToken(boolean forceRefresh) {
        if (forceRefresh) {
            token = newToken(uid);
        }
        return new Task<>(new GetTokenResult(token), null);
    }

    private static String newToken(String uid) {
        return uid + "." + UUID.randomUUID().toString().replace("-", "");
    }
}
