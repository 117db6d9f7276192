/*
 * Gson model for a small screen record holding a numeric id plus the screen_id and screen_name
 * strings; missing keys leave the strings null and the id 0.
 */
package com.meldetro.edge.models;

import com.google.gson.annotations.SerializedName;

public class ScreenResponse {
    @SerializedName("id")
    private int id;

    @SerializedName("screen_id")
    private String screenId;

    @SerializedName("screen_name")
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
