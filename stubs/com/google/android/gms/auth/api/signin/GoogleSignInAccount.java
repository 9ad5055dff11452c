// Stand-in for Google Sign-In (not served here): an account, which this machine never has.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private GoogleSignInAccount() {
    }

    public String getIdToken() {
        return null;
    }
}
