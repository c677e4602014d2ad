// Stands in for com.telteria.wilddogauth.core.result.GetTokenResult of the Telteria (Wilddog) auth SDK (not served): a user's token.
package com.telteria.wilddogauth.core.result;

public class GetTokenResult {
    private final String token;

    public GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
