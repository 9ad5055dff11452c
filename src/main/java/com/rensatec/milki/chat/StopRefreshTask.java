/*
 * Run after a delay by the chat list's pull-to-refresh handler; it stops the refresh spinner if it
 * is still showing.
 */
package com.rensatec.milki.chat;

class StopRefreshTask implements Runnable {

    private final ChatFragment fragment;

    StopRefreshTask(ChatFragment chatFragment) {
        this.fragment = chatFragment;
    }

    @Override
    public void run() {
        if (this.fragment.refreshLayout.isRefreshing()) {
            this.fragment.refreshLayout.setRefreshing(false);
        }
    }
}
