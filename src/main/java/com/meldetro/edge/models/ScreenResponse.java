package com.meldetro.edge.models;

import w6.b_2;

/**
 * id is an int and screenId a String. They are separate identifiers, and id reads 0 when never
 * set.
 */
public class ScreenResponse {
    @b_2("id")
    private int id;

    @b_2("screen_id")
    private String screenId;

    @b_2("screen_name")
    private String screenName;

    public int getId() {
        return id;
    }

    public String getScreenId() {
        return screenId;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
