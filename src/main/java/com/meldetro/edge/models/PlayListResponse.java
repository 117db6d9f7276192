package com.meldetro.edge.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The stream's playlist as the validate call returns it. Fields stay null when the server leaves
 * them out.
 */
public class PlayListResponse {
    @SerializedName("playlist")
    private List<String> playlist;

    @SerializedName("updatedAt")
    private String updatedAt;

    @SerializedName("configuration")
    private Map<String, Object> configuration;

    public List<String> getPlaylist() {
        return playlist;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }
}
