/*
 * Generic holder that pairs a data item with an int view type; the data can be replaced later, but
 * the view type is fixed at construction.
 */
package com.rensatec.milki.chat.model;

public class Chat<T> {
    public Chat(T data, int viewtype){
        this.data = data;
        this.viewtype = viewtype;
    }
    private T data;
    private int viewtype;


    public int getViewtype() {
        return viewtype;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
