package com.rensatec.milki.model;

/**
 * One feed row: its payload (post, user, users, stories, tag posts or an ad) and its view type.
 */
public class HomeTimeline<T> {
    private Object data;
    private int viewType;

    public HomeTimeline() {
    }

    public HomeTimeline(Object data, int viewType) {
        this.data = data;
        this.viewType = viewType;
    }

    @SuppressWarnings("unchecked")
    public T getData() {
        return (T) data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getViewType() {
        return viewType;
    }
}
