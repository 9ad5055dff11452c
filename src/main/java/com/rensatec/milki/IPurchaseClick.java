/*
 * Click callback that receives the clicked view and its adapter position; HelpActivity's rows use
 * it to start a purchase.
 */
package com.rensatec.milki;

import android.view.View;

public interface IPurchaseClick {
    void onPurchaseClick(View view, int pos);
}
