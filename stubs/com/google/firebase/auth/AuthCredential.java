// Stand-in for Firebase Auth (not served here): a Google sign-in credential.
package com.google.firebase.auth;

public class AuthCredential {
    AuthCredential() {
    }
}
