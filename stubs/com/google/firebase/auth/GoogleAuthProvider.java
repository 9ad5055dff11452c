// Stand-in for Firebase Auth (not served here): a Google credential, which the Auth stand-in cannot verify.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential();
    }
}
