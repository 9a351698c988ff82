/*
 * Wraps a blocking room request to the messaging server in an RxJava stream, so callers get a
 * background fetch whose results arrive on the main thread.
 */
package org.belrito.iris.http;

import com.belrito.android.umslibrary.model.RoomState;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import retrofit2.Response;

/**
 * Requests to the messaging server made as streams.
 */
public class HttpManager {
    private static HttpManager instance;

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /**
     * The signed-in user's messaging address.
     */
    public String getCurrentUser() {
        return ApiClient.getInstance().getUserJid();
    }

    /**
     * Fetches the room the account's user owns; the observer gets its {@link RoomState} on the main
     * thread, which is also stored, or the error.
     */
    public void fetchRoomInfo(ContactInfo account, Observer<Object> observer) {
        // fromCallable either emits the one room and completes, or errors. A missing server, or a
        // failed or empty reply, becomes an IOException for the observer's onError.
        Observable.fromCallable(() -> {
            UmsService service = ApiClient.getInstance().service();
            if (service == null) {
                throw new IOException("No messaging server set");
            }
            // execute blocks, which is why the stream subscribes on the io scheduler.
            Response<RoomState> response = service.getRoom(account.getImpId()).execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("No room for " + account.getImpId() + ": " + response.code());
            }
            // The room is saved before it is emitted, so observers and later reads of the store
            // agree.
            ApiClient.db().saveRoom(response.body());
            return response.body();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }
}
