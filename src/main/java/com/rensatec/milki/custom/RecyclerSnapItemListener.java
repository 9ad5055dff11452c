/*
 * Single-method callback that receives an int position when an item snaps.
 */
package com.rensatec.milki.custom;

public interface RecyclerSnapItemListener {
    void onItemSnap(int position);
}
