package org.belrito.iris.managers;

import com.belrito.android.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Requests in flight, one per request code: each runs off the main thread and is done on it;
 * a pending request can be cancelled.
 */
public class RequestManager {
    private static final String TAG = "RequestManager";
    private static RequestManager instance;

    private final Map<Integer, Request> pending = new ConcurrentHashMap<>();

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * The pending request with this code, or null.
     */
    public Request getRequest(int code) {
        return pending.get(code);
    }

    void submit(Request request) {
        Request earlier = pending.put(request.code, request);
        if (earlier != null) {
            earlier.setCanceledBy(TAG);
            earlier.dispose();
        }
        request.disposable = Completable.fromRunnable(request.work)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    pending.remove(request.code, request);
                    request.onDone.run();
                }, e -> {
                    pending.remove(request.code, request);
                    Logger.error(TAG, "Request " + request.code + " failed", e);
                });
    }

    public void cancel(Request request) {
        pending.remove(request.code, request);
        request.dispose();
        Logger.d(TAG, "Request " + request.code + " canceled by " + request.canceledBy);
    }

    public static class Request {
        private final int code;
        private final Runnable work;
        private final Runnable onDone;
        private String canceledBy;
        private Disposable disposable;

        Request(int code, Runnable work, Runnable onDone) {
            this.code = code;
            this.work = work;
            this.onDone = onDone;
        }

        public void setCanceledBy(String canceledBy) {
            this.canceledBy = canceledBy;
        }

        private void dispose() {
            if (disposable != null) {
                disposable.dispose();
            }
        }
    }
}
