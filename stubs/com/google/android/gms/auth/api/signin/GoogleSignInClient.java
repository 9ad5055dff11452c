// Stand-in for Google Sign-In (not served here): the client type only.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {
}
