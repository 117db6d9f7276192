/*
 * Registers this device against a stream on the server and reports the outcome to the React Native
 * JavaScript side as an onDeviceAuthenticate event carrying true or false. A single shared
 * instance holds the React context and the API service. deviceAuthenticate must run before
 * getScreenDetails, since it is the method that creates the service. After a successful mapping
 * call, the screen id from the reply is used to fetch screen details, whose name, contact number
 * and monthly footfall are written into AppProperties. Both server calls are asynchronous Retrofit
 * requests, so results arrive on their callbacks rather than as return values.
 */
package com.meldetro.security.authentication;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.meldetro.edge.models.ScreenData;
import com.meldetro.edge.models.ScreenResponse;
import com.meldetro.edge.service.ApiClient;
import com.meldetro.edge.service.ApiService;
import com.meldetro.utils.AppProperties;
import com.meldetro.utils.DebugLoggingHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceAuthenticate {

    /**
     * Shared by every instance and created once by init; the logging calls in the other methods
     * rely on init having run through getInstance.
     */
    static DebugLoggingHandler debugLog;
    static DeviceAuthenticate instance;
    /**
     * Set anew on each deviceAuthenticate call and reused by getScreenDetails for the follow-up
     * request.
     */
    private ApiService apiService;
    boolean init = false;
    ReactContext reactContext;

    private DeviceAuthenticate(){
    }

    /**
     * The context passed on the first call is the one kept; contexts passed on later calls are
     * ignored because the instance already exists.
     */
    public static DeviceAuthenticate getInstance(ReactContext reactContext){
        if(instance == null){
            instance = new DeviceAuthenticate();

            instance.reactContext = reactContext;
            instance.init();
        }
        return instance;
    }

    /**
     * Only the first entry of the screen list is read, and each of its three fields is stored only
     * when non-null, so a missing field keeps whatever value AppProperties already held. A failed
     * or empty reply is only logged or ignored and never reaches JavaScript.
     */
    private void getScreenDetails(ScreenResponse screenResponse) {
        apiService.getScreenDetails(screenResponse.getScreenId())
                .enqueue(new Callback<ScreenData>() {
                    @Override
                    public void onResponse(Call<ScreenData> call, Response<ScreenData> response) {
                        if(response.isSuccessful()&& response.body()!=null){
                            ScreenData screenData= response.body();
                            debugLog.log("DEVICE_AUTHENTICATION","ScreenData isSuccessful "+response.raw().code());

                            List<ScreenData.Screen> screenList = screenData.getScreenList();

                            if(screenList!=null && !screenList.isEmpty()){
                                ScreenData.Screen screen = screenList.get(0);
                                if(screen!=null) {
                                    String name = screen.getScreenName();
                                    String number = screen.getContactNumber();
                                    String screenFootfall = screen.getScreenFootfall();
                                    if (name != null) AppProperties.updateProperties("screen.name", name);
                                    if (number != null) AppProperties.updateProperties("screen.contactNumber", number);
                                    if (screenFootfall != null) AppProperties.updateProperties("screen.footFallsMonthly", screenFootfall);
                                }
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<ScreenData> call, Throwable t) {
                        // Handle failure
                        debugLog.log("DEVICE_AUTHENTICATION","Failed deviceAuthenticate Server "+t.toString());
                    }
                });
    }

    /**
     * Creates the static logger only if no earlier call has made one.
     */
    private synchronized void init(){
        if(init==false) {
            if (debugLog == null) {
                debugLog = new DebugLoggingHandler(this.getClass().getSimpleName());
            }
        }
    }

    private void invokeAuthenticateFailed(){
        debugLog.log("DEVICE_AUTHENTICATION","invokeAuthenticateFailed");
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onDeviceAuthenticate", false);
    }
    private void invokeAuthenticateSuccess(){
        debugLog.log("DEVICE_AUTHENTICATION","invokeAuthenticateSuccess");
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onDeviceAuthenticate", true);
    }

    /**
     * Sends the MAC id as the mac_id field of the request body to the stream-to-screen mapping
     * endpoint for streamId. Any 2xx reply counts as success, even with an empty body; a non-2xx
     * status or a transport error ends in a false event.
     */
    public void deviceAuthenticate(String streamId,String macId) {
        debugLog.log("DEVICE_AUTHENTICATION","deviceAuthenticate Invoked "+streamId+" "+macId);
        apiService = ApiClient.getRetrofitAuthenticateInstance().create(ApiService.class);

        HashMap<String, String> bodyMap = new HashMap<>();
        bodyMap.put("mac_id", macId);

        // Create the API call
        Call<com.meldetro.edge.models.ScreenResponse> call = apiService.updateStreamScreenMapping(streamId, bodyMap);
        debugLog.log("DEVICE_AUTHENTICATION","deviceAuthenticate Server Request Created ");
        // Make the async request
        call.enqueue(new Callback<com.meldetro.edge.models.ScreenResponse>(){
            @Override
            public void onResponse(Call<com.meldetro.edge.models.ScreenResponse> call, Response<com.meldetro.edge.models.ScreenResponse> response) {
                // Handle success
                if(response.isSuccessful()==true){
                    ScreenResponse screenResponse= response.body();
                    debugLog.log("DEVICE_AUTHENTICATION","deviceAuthenticate Server isSuccessful "+response.raw().code());
                    if(screenResponse!=null){
                        // Screen details are fetched in the background; the success event below is
                        // emitted without waiting for them.
                        getScreenDetails(screenResponse);
                    }
                    invokeAuthenticateSuccess();
                } else {
                    debugLog.log("DEVICE_AUTHENTICATION","deviceAuthenticate Request failed. Response code: " + response.raw().code());
                    // On a rejected request the URL, the request body and the server's error body
                    // are logged to help trace why the mapping was refused.
                    String urlInvoked = call.request().url().toString(); // Get the URL that was invoked

                    try {
                        RequestBody requestBody = call.request().body(); // Get the request body
                        // RequestBody offers no direct read, so it is written into an okio Buffer
                        // and read back as UTF-8 text.
                        Buffer buffer = new Buffer();
                        requestBody.writeTo(buffer); // Write the body to the buffer
                        String bodyString = buffer.readUtf8(); // Convert the buffer to a string

                        // Log the request body
                        debugLog.log("DEVICE_AUTHENTICATION", "Request Body: " + bodyString);
                    } catch (Exception e) {
                    }

                    debugLog.log("DEVICE_AUTHENTICATION", "URL INVOKED: " + urlInvoked);

                    ResponseBody responseError=response.errorBody();
                    if(responseError != null) {
                        try {
                            debugLog.log("DEVICE_AUTHENTICATION", "Error message: " + responseError.string());
                            responseError.string();
                        } catch (IOException e) {
                            debugLog.log("DEVICE_AUTHENTICATION", "Error message 2: " + e.getMessage());
                        }
                    }
                    invokeAuthenticateFailed();
                }
            }

            // A transport failure, such as a timeout or no network, is reported to JavaScript as
            // false, like a refused mapping.
            @Override
            public void onFailure(Call<com.meldetro.edge.models.ScreenResponse> call, Throwable t) {
                debugLog.log("DEVICE_AUTHENTICATION","Failed deviceAuthenticate Server "+t.toString());
                // Handle failure
                invokeAuthenticateFailed();
            }
        });
    }
}
