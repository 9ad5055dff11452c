// Stand-in for Firebase Auth (not served here): whether a sign-in created the account.
package com.google.firebase.auth;

public interface AdditionalUserInfo {
    boolean isNewUser();
}
