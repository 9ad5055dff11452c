/*
 * Tags that name each sign-in screen fragment in the container and the back stack.
 */
package com.rensatec.milki.auth;

public interface IAuthConstants {

    String TAG_START = "Startup";

    String TAG_LOGIN = "Login";

    String TAG_SIGNUP = "Signup";

    String TAG_FORGOT = "Forgot Password";

    String TAG_COMPLETE = "Complete Signup";

    String TAG_CHOOSE = "Choose Interests";
}
