package com.meldetro.edge.service;

import com.meldetro.edge.models.PlayListResponse;
import com.meldetro.edge.models.ScreenData;
import com.meldetro.edge.models.ScreenResponse;

import java.util.Map;

import p8.e0_2;

import p9.b_2;

import r9.a_2;
import r9.f_2;
import r9.o_2;
import r9.p;
import r9.s_2;
import r9.t_2;
import r9.w_2;

public interface ApiService {
    @w_2
    @f_2("video-library/video/{contentUrl}")
    b_2<e0_2> downloadFile(@s_2("contentUrl") String contentUrl);

    @w_2
    @f_2("screen/mstream-transition/screen/{streamCode}")
    b_2<e0_2> downloadAnimation(@s_2("streamCode") String streamCode);

    @o_2("stream-playlist/validate")
    b_2<PlayListResponse> getStreamPlayList(@a_2 Map<String, String> streamPlayListRequest);

    @f_2("screen/{screenId}")
    b_2<ScreenData> getScreenDetails(@s_2("screenId") String screenId);

    @p("stream-screen-mapping")
    b_2<ScreenResponse> updateStreamScreenMapping(
            @t_2("streamCode") String screenId,
            @a_2 Map<String, String> requestBody
    );

    @o_2("video-log")
    b_2<Void> insertVideoPlayedLog(
            @a_2 Map<String, Object> requestBody
    );
}
