/*
 * Fetches a device's playlist from the server through Retrofit and passes the result to React
 * Native JavaScript as device events. One shared instance keeps the ReactContext given on the
 * first getInstance call. That call also creates the static logger, so it must come before
 * retrieveDevicePlayList. retrieveDevicePlayList sends the request asynchronously, and its
 * callback routes each outcome to one of two events. A usable playlist is converted by
 * invokePlayListSyncSuccess, failures go through invokePlayListSyncFailed, and 204 and 401
 * statuses are emitted as bare codes.
 */
package com.meldetro.serices.playlist;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.meldetro.edge.models.PlayListResponse;
import com.meldetro.edge.service.ApiClient;
import com.meldetro.edge.service.ApiService;
import com.meldetro.utils.DebugLoggingHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DevicePlayListHandler {
    /**
     * Set once when the shared instance is created. Every event this class emits goes through it,
     * so a later getInstance call cannot replace it.
     */
    ReactContext reactContext;
    static DevicePlayListHandler instance;
    private ApiService apiService;
    boolean init = false;

    /**
     * Static and created lazily by init. retrieveDevicePlayList and the callbacks log through it
     * without a null check.
     */
    static DebugLoggingHandler debugLog;


    /**
     * Lazy singleton. The reactContext argument is used only on the call that creates the instance
     * and is ignored on later calls.
     */
    public static DevicePlayListHandler getInstance(ReactContext reactContext) {
        if (instance == null) {
            instance = new DevicePlayListHandler();
            instance.reactContext = reactContext;
            instance.init();
        }

        return instance;
    }

    /**
     * Creates the class-wide logger only if none exists yet, named after this class's simple name.
     */
    private synchronized void init() {
        if (!init) {

            if (debugLog == null) {
                debugLog = new DebugLoggingHandler(getClass().getSimpleName());
            }
        }
    }


    /**
     * Returns as soon as the call is queued. The result reaches JavaScript later, from the
     * Retrofit callback, as a playListChangeHandler or playListErrorHandler event.
     */
    public void retrieveDevicePlayList(String streamCode, String macAddressValue) {
        debugLog.log("DEVICE_PLAYLIST", "PLAY_LIST_SYNC:DevicePlayListHandler Invoked " + streamCode + " " + macAddressValue);

        // A new ApiService is created on every call and overwrites the field. No earlier service
        // instance is reused.
        apiService = ApiClient.getRetrofitInstance().create(ApiService.class);

        // The server reads these two keys, so the map's key names are part of the request
        // contract.
        HashMap<String, String> requestBody = new HashMap<>();
        requestBody.put("mac_id", macAddressValue);
        requestBody.put("stream_code", streamCode);

        Call<PlayListResponse> call = apiService.getStreamPlayList(requestBody);
        debugLog.log("DEVICE_PLAYLIST", "PLAY_LIST_SYNC:DevicePlayListHandler Server Request Created " + requestBody);

        /*
         * Register a callback
         * */
        call.enqueue(new Callback<PlayListResponse>() {
            @Override
            public void onResponse(Call<PlayListResponse> call, Response<PlayListResponse> response) {
                // Outcomes: a 2xx other than 204 sends the playlist, 204 and 401 send their code
                // on the error event, and any other failure, a 2xx without a playlist included,
                // sends connected -1.
                if (response.isSuccessful()) {
                    // A 204 carries no body, so the code goes straight to the error event instead
                    // of being parsed as a playlist.
                    if (response.raw().code() != 204) {
                        debugLog.log("DEVICE_PLAYLIST", "PLAY_LIST_SYNC:DevicePlayListHandler Server isSuccessful " + response.raw().code());

                        int code = response.raw().code();
                        PlayListResponse data = response.body();

                        // A 2xx with a null body or a null playlist field is reported as a failure
                        // carrying that status code, for example 200.
                        if (data != null && data.getPlaylist() != null) {
                            notifyPlayListSyncSuccess(DevicePlayListHandler.this, data);
                        } else {
                            notifyPlayListSyncFailed(DevicePlayListHandler.this, code);
                        }
                    } else {

                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("playListErrorHandler", response.raw().code());
                    }

                } else {

                    // A 401 is sent to JavaScript as its bare status on the error event, so an
                    // unauthorized response can be told apart from other failures.
                    if (response.raw().code() != 401) {
                        debugLog.log("DEVICE_PLAYLIST", "PLAY_LIST_SYNC:DevicePlayListHandler Request failed. Response code: " + response.raw().code());

                        int code = response.raw().code();

                        notifyPlayListSyncFailed(DevicePlayListHandler.this, code);
                    } else {

                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("playListErrorHandler", response.raw().code());

                    }
                }
            }

            @Override
            public void onFailure(Call<PlayListResponse> call, Throwable t) {
                debugLog.log("DEVICE_PLAYLIST", "PLAY_LIST_SYNC:Failed DevicePlayListHandler Server " + t.toString());
                // Code 0 marks a transport failure with no HTTP status, such as a timeout or
                // unreachable host.
                notifyPlayListSyncFailed(DevicePlayListHandler.this, 0);
            }
        });
    }

    /**
     * Logs the request URL, the request body text and any error body for a finished call. Failures
     * while reading the request side are caught and printed, and the URL is still logged
     * afterwards.
     */
    private void analysisRequestQuery(Call<PlayListResponse> call, Response<PlayListResponse> response) {
        // Get the request URL
        String requestUrl = call.request().url().toString();
        try {
            
            for (String value : response.body().getPlaylist()) {
            }
            RequestBody requestBody = call.request().body();
            okio.Buffer buffer = new okio.Buffer();
            // The request body can only be read by writing it into a buffer. readUtf8 then drains
            // that buffer into a string.
            requestBody.writeTo(buffer);
            String requestBodyString = buffer.readUtf8();
            debugLog.log("DEVICE_PLAYLIST", "Request Body: " + requestBodyString);

        } catch (Exception e) {
            // Handle any exceptions that might occur while accessing the body
            e.printStackTrace();
        }
        // Log the request URL
        debugLog.log("DEVICE_PLAYLIST", "URL INVOKED: " + requestUrl);

        try {
            // errorBody is non-null only for unsuccessful responses. string() reads and closes it,
            // so it can be consumed just once.
            ResponseBody errorBody = response.errorBody();
            if (errorBody != null) {
                // Log the error message
                String errorMessage = errorBody.string();
                debugLog.log("DEVICE_PLAYLIST", "Error message: " + errorMessage);

            }
        } catch (IOException e) {
            // Handle exception
            debugLog.log("DEVICE_PLAYLIST", "Error message 2: " + e.getMessage());
        }
    }

    /**
     * Drops null and whitespace-only entries, so ["a", " ", null, "b"] becomes ["a", "b"]. It then
     * sends the list together with the version and configuration.
     */
    private void invokePlayListSyncSuccess(PlayListResponse data) {
        List<String> playList = data.getPlaylist();

        WritableArray writableArray = Arguments.createArray();

        for (String value : playList) {

            if (value != null && !value.trim().equals("")) {
                writableArray.pushString(value);
            }

        }

        WritableMap jsReply = Arguments.createMap();
        jsReply.putArray("arrayData", writableArray);
        // The server's updatedAt value is passed to JavaScript under the key "version".
        jsReply.putString("version", data.getUpdatedAt());

        Map<String, Object> configuration = data.getConfiguration();

        // A null configuration becomes an empty map, so the "configuration" key is always present.
        jsReply.putMap("configuration", convertToWritableMap(configuration));

        // Success sends connected 1 on the same event where failure sends -1, so listeners branch
        // on this field.
        jsReply.putInt("connected", 1);


        /**
         * Send the updated playlist to JS
         * */
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("playListChangeHandler", jsReply);
    }

    /**
     * Recursively copies a map into a bridge map. String, Integer, Double, Boolean, null and
     * nested Map values keep their types. Any other value, such as a Long 7, becomes its toString
     * text "7".
     */
    private WritableMap convertToWritableMap(Map<String, Object> configuration) {
        WritableMap map = Arguments.createMap();
        if (configuration != null) {
            for (Map.Entry<String, Object> entry : configuration.entrySet()) {
                if (entry.getValue() == null) {
                    map.putNull(entry.getKey());
                } else if (entry.getValue() instanceof String) {
                    map.putString(entry.getKey(), (String) entry.getValue());
                } else if (entry.getValue() instanceof Integer) {
                    map.putInt(entry.getKey(), (Integer) entry.getValue());
                } else if (entry.getValue() instanceof Double) {
                    map.putDouble(entry.getKey(), (Double) entry.getValue());
                } else if (entry.getValue() instanceof Boolean) {
                    map.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                } else if (entry.getValue() instanceof Map) {
                    // A nested Map is converted by recursion, and its keys are cast to String
                    // without a check.
                    map.putMap(entry.getKey(), convertToWritableMap((Map<String, Object>) entry.getValue()));
                } else {
                    map.putString(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        return map;
    }

    /**
     * The code is logged nowhere and not sent. JavaScript receives only connected -1.
     */
    private void invokePlayListSyncFailed(int code) {

        debugLog.log("DEVICE_PLAYLIST", "invokePlayListSyncFailed");
        WritableMap jsReply = Arguments.createMap();

        jsReply.putInt("connected", -1);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("playListChangeHandler", jsReply);
    }

    /**
     * Static entry used by the callback with DevicePlayListHandler.this to reach the instance
     * method.
     */
    public static void notifyPlayListSyncFailed(DevicePlayListHandler instance, int code) {
        instance.invokePlayListSyncFailed(code);
    }

    /**
     * Static entry used by the callback to forward a non-empty playlist response to the instance.
     */
    public static void notifyPlayListSyncSuccess(DevicePlayListHandler instance, PlayListResponse data) {
        instance.invokePlayListSyncSuccess(data);
    }

    public class VideoLog {
        private String video_id;
        private String macId;
        private String streamCode;
        private String start_time;
        private String end_time;
    }
}
