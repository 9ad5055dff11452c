// Stand-in for Firebase InstanceId (not served here): the install's token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
