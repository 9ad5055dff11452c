/*
 * Declares a single back-press callback that returns a boolean.
 */
package com.rensatec.milki;

public interface IOnBackPressed {
    boolean onFragmentBackPressed();
}
