/*
 * Declares the Retrofit endpoints; each method returns a Call that runs only when executed or
 * enqueued. Paths are relative, so with a base of .../api/, screen/42 resolves to
 * .../api/screen/42.
 */
package com.meldetro.edge.service;

import com.meldetro.edge.models.PlayListResponse;
import com.meldetro.edge.models.ScreenData;
import com.meldetro.edge.models.ScreenResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface ApiService {
    @Streaming
    @GET("video-library/video/{contentUrl}")
    Call<ResponseBody> downloadFile(@Path("contentUrl") String contentUrl);

    @Streaming
    @GET("screen/mstream-transition/screen/{streamCode}")
    Call<ResponseBody> downloadAnimation(@Path("streamCode") String streamCode);

    @POST("stream-playlist/validate")
    Call<PlayListResponse> getStreamPlayList(@Body Map<String, String> streamPlayListRequest);

    @GET("screen/{screenId}")
    Call<ScreenData> getScreenDetails(@Path("screenId") String screenId);

    /**
     * The screenId argument is sent as the streamCode query parameter.
     */
    @PUT("stream-screen-mapping")
    Call<ScreenResponse> updateStreamScreenMapping(
            @Query("streamCode") String screenId,
            @Body Map<String, String> requestBody
    );

    @POST("video-log")
    Call<Void> insertVideoPlayedLog(
            @Body Map<String, Object> requestBody
    );
}
