/*
 * Declares the messaging server's endpoints for Retrofit. Paths are relative and resolve under the
 * base URL that ApiClient builds. Each method returns a Call that ApiClient enqueues or
 * HttpManager executes.
 */
package org.belrito.iris.http;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.RoomState;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The messaging server's HTTP interface.
 */
interface UmsService {
    /**
     * The request goes as the JSON body, through the Gson converter.
     */
    @POST("messages")
    Call<MessageResponse> sendMessage(@Body SendMessageRequest request);

    /** The user's messages from the sync point on (all when since is null). */
    @GET("messages")
    Call<MessageResponse> getMessages(@Query("user") String user, @Query("since") Long since);

    @GET("presence")
    Call<PresenceInfoResponse> getPresence();

    /** The room with this address, or else the room this user owns. */
    @GET("rooms/{jid}")
    Call<RoomState> getRoom(@Path("jid") String jid);

    /**
     * Sends the room state as the JSON body to the room's own path. The reply is the room as the
     * server returns it.
     */
    @PUT("rooms/{jid}")
    Call<RoomState> putRoom(@Path("jid") String jid, @Body RoomState room);

    @GET("config")
    Call<ConfigDetailsBean> getConfig();

    @GET("branding")
    Call<DynamicBrandingResponse> getBranding();
}
