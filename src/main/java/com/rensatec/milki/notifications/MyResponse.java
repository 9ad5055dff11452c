/*
 * Reply type of APIService.sendNotification; the converter fills success from the reply's field of
 * that name.
 */
package com.rensatec.milki.notifications;

public class MyResponse {
    public int success;
}
