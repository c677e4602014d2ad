// Stands in for com.telteria.wilddogauth.TelteriaAuth of the Telteria (Wilddog) auth service (not served): anonymous sign-in made locally, the user kept for the process.
package com.telteria.wilddogauth;

import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.result.AuthResult;
import com.telteria.wilddogauth.model.TelteriaUser;

import java.util.UUID;

public class TelteriaAuth {
    private static final TelteriaAuth instance = new TelteriaAuth();
    private volatile TelteriaUser currentUser;

    public static TelteriaAuth getInstance() {
        return instance;
    }

    /** Null until signed in. */
    public TelteriaUser getCurrentUser() {
        return currentUser;
    }

    /** A new user with a random uid (letters and digits) becomes the current user. */
    public Task<AuthResult> signInAnonymously() {
        currentUser = new TelteriaUser(UUID.randomUUID().toString().replace("-", ""));
        return new Task<>(new AuthResult(currentUser), null);
    }
}
