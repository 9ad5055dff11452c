// Stand-in for Firebase Auth (not served here): here the Google id token is the Google account's email.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
