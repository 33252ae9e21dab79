// Stand-in for Firebase Authentication's AuthCredential (not served here): a provider's token.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;
    final String displayName;

    AuthCredential(String provider, String token, String displayName) {
        this.provider = provider;
        this.token = token;
        this.displayName = displayName;
    }
}
