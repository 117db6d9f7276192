/*
 * Posts a video playback log to the server. The log arrives as a JSON string and is parsed by Gson
 * into VideoLog. It is sent asynchronously wrapped under a "data" key, and the outcome is only
 * logged, never returned or emitted. One shared instance comes from the synchronized getInstance,
 * and its ApiService is built on first use and then reused.
 */
package com.meldetro.services.videolog;

import com.facebook.react.bridge.ReactContext;
import com.google.gson.Gson;
import com.meldetro.edge.service.ApiClient;
import com.meldetro.edge.service.ApiService;
import com.meldetro.utils.DebugLoggingHandler;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoPlayBackHandler {

    private ApiService apiService;

    private ReactContext reactContext;

    private static VideoPlayBackHandler instance;
    /**
     * Created along with the instance. init rebuilds it only if it has since been set to null.
     */
    DebugLoggingHandler debugLog = new DebugLoggingHandler(getClass().getSimpleName());

    private boolean init = false;


    public void insertVideoLog(String videoLogModel) {
        init();

        debugLog.log("VIDEOLOG", "Inserting video log: " + videoLogModel);
        // Gson matches JSON keys to the VideoLog field names exactly, so
        // {"video_id":"v1","macId":"m1"} fills those two fields. Other fields stay null and
        // unknown keys are ignored. Malformed JSON throws.
        VideoLog videoLog = new Gson().fromJson(videoLogModel, VideoLog.class);


        // Created on the first insert and reused by later calls.
        if (apiService == null) {
            apiService = ApiClient.getRetrofitInstance().create(ApiService.class);
        }

        HashMap<String, Object> videoLogMap = new HashMap<>();
        // The server expects the log object nested under the key "data".
        videoLogMap.put("data", videoLog);

        Call<Void> call = apiService.insertVideoPlayedLog(videoLogMap);

        /*
         * Register a callback
         * */
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A non-2xx response is only logged. There is no retry and no report to the
                // caller.
                if (response.isSuccessful()) {

                    debugLog.log("VIDEOLOG", "Insert video log successful: " + response.raw().code());

                } else {

                    debugLog.log("VIDEOLOG", "Failed to insert video log. Response code: " + response.raw().code());

                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                debugLog.log("VIDEOLOG", "Failed to insert video log: " + t.getMessage());
            }

        });

    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized VideoPlayBackHandler getInstance() {
        if (instance == null) {
            instance = new VideoPlayBackHandler();
        }
        return instance;
    }


    /**
     * Runs at the start of every insert. The flag makes its work happen once.
     */
    private synchronized void init() {
        if (!init) {

            if (debugLog == null) {
                debugLog = new DebugLoggingHandler(getClass().getSimpleName());
            }
            init = true;
        }
    }

    public void setReactContext(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * These field names are the JSON keys Gson reads from the incoming log string.
     */
    public class VideoLog {
        private String video_id;
        private String macId;
        private String streamCode;
        private String start_time;
        private String end_time;
    }

}
