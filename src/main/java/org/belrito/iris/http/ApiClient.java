/*
 * A lazily created singleton wraps one Retrofit service built from the stored server address.
 * Every request method gets it through service() and skips the request when none is set, except
 * sendMessage, which then marks the message failed. Each reply passes through a Reply subclass
 * that writes the body into the database (messages through store, plus rooms, contacts' presence,
 * config and branding) before the optional caller callback sees the raw response. Message syncing
 * is incremental: the server's sync point is kept in the preferences and sent back as the start of
 * the next fetch. reinitialize must run again after the address changes.
 */
package org.belrito.iris.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.RoomState;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.google.gson.Gson;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.settings.AppSettings;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.PreferenceUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client of the messaging server (UMS). The server's address is the setting {@link #SERVER_URL};
 * the user is the one whose account is stored. Replies are handled on the main thread: what the
 * server sends goes to the local store first, then the caller's callback is answered.
 */
public class ApiClient {
    /**
     * Preferences key of the server's base address, read by reinitialize.
     */
    public static final String SERVER_URL = "ums_server_url";
    /** The deployment config last received, as JSON. */
    public static final String CONFIG = "ums_config";
    /**
     * Preferences key of the sync point from the last successful sync. It is 0 until the first
     * sync.
     */
    private static final String SYNC_POINT = "ums_sync_point";
    private static final String TAG = "ApiClient";

    private static ApiClient instance;

    private final Gson gson = new Gson();
    private UmsService service;

    /**
     * Built lazily under the class lock. The first call also builds the service, so a missing
     * address yields an instance whose requests are skipped.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
            instance.reinitialize();
        }
        return instance;
    }

    /**
     * Rebuilds the connection from the server address in the settings.
     */
    public synchronized void reinitialize() {
        String url = PreferenceUtils.getString(SERVER_URL, null);
        // With no address, every request is skipped (sendMessage instead marks its message failed)
        // until reinitialize runs with an address.
        if (TextUtils.isEmpty(url)) {
            service = null;
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        service = new Retrofit.Builder()
                .baseUrl(url.endsWith("/") ? url : url + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(main::post)
                .build()
                .create(UmsService.class);
    }

    /**
     * Returns null, after logging, when no address is set; every caller checks for this.
     */
    synchronized UmsService service() {
        if (service == null) {
            Logger.warn(TAG, "No messaging server set in " + SERVER_URL);
        }
        return service;
    }

    static DatabaseHelper db() {
        return DatabaseHelper.getInstance(AppUtils.getAppContext());
    }

    public String getUserJid() {
        return PreferenceUtils.getString("user_jid", null);
    }

    public String getUserId() {
        return PreferenceUtils.getUserId();
    }

    public String getUsername() {
        return PreferenceUtils.getString(PreferenceUtils.KEY_USER, null);
    }

    /**
     * Stores the message as sent by this user and sends it; it is marked failed when the server
     * does not take it.
     */
    public void sendMessage(SendMessageRequest request) {
        // Stored before sending, so the message appears at once and exists locally to be marked
        // failed later.
        final MessageBean bean = store(request.getMessage());
        UmsService server = service();
        Reply<MessageResponse> reply = new Reply<MessageResponse>(null) {
            @Override
            void onBody(MessageResponse body) {
                for (Message message : body.getMessages()) {
                    store(message);
                }
            }

            @Override
            void onError(String what, Throwable t) {
                // Reached on a transport failure, on an unsuccessful status or empty body, and
                // directly when no server is set. The message then stays stored with its failed
                // flag set.
                super.onError(what, t);
                bean.setFailed(true);
                db().saveMessage(bean);
            }
        };
        if (server == null) {
            // The reply has no callback, so nothing beyond the log and the failed flag reports
            // this.
            reply.onError("No messaging server to send " + bean.getMsgId(), null);
        } else {
            server.sendMessage(request).enqueue(reply);
        }
    }

    /**
     * Fetches all messages of the given user into the store.
     */
    public void getMessages(String userId, Callback<MessageResponse> callback) {
        UmsService server = service();
        if (server != null) {
            // A null since leaves the query parameter out, so the server returns all messages of
            // the user.
            server.getMessages(userId, null).enqueue(new Reply<MessageResponse>(callback) {
                @Override
                void onBody(MessageResponse body) {
                    for (Message message : body.getMessages()) {
                        store(message);
                    }
                }
            });
        }
    }

    /**
     * Fetches the messages that reached the server since the last sync into the store.
     */
    public void syncMessages() {
        UmsService server = service();
        if (server != null) {
            long since = PreferenceUtils.getLong(SYNC_POINT, 0L);
            // Asks for the signed-in user's messaging address, not the user id that getMessages
            // takes.
            server.getMessages(getUserJid(), since).enqueue(new Reply<MessageResponse>(null) {
                @Override
                void onBody(MessageResponse body) {
                    for (Message message : body.getMessages()) {
                        store(message);
                    }
                    // The sync point is saved only on a successful reply and only after every
                    // message is stored. A failure leaves it unchanged, so the next sync asks
                    // again from the same point.
                    PreferenceUtils.putLong(SYNC_POINT, body.getSyncPoint());
                }
            });
        }
    }

    public void fetchNewMessages() {
        syncMessages();
    }

    /**
     * Syncs with the server: new messages, then presence and rooms.
     */
    public void requestSync(Callback<PresenceInfoResponse> callback) {
        // Both requests run independently. The callback answers for the presence reply only and
        // does not wait for the message sync.
        syncMessages();
        requestPresence(callback);
    }

    /**
     * Fetches the users' presence onto the stored contacts and the rooms' state into the store.
     */
    public void requestPresence(Callback<PresenceInfoResponse> callback) {
        UmsService server = service();
        if (server != null) {
            server.getPresence().enqueue(new Reply<PresenceInfoResponse>(callback) {
                @Override
                void onBody(PresenceInfoResponse body) {
                    for (PresenceBean presence : body.getPresences()) {
                        // An unknown address gets a new contact whose jid and contact id are both
                        // that address, so no presence is dropped.
                        Contact contact = db().getContact(presence.getJid());
                        if (contact == null) {
                            contact = new Contact();
                            contact.setJid(presence.getJid());
                            contact.setContactId(presence.getJid());
                        }
                        contact.setPresenceInfo(presence);
                        db().saveContact(contact);
                    }
                    for (RoomState room : body.getRooms()) {
                        db().saveRoom(room);
                    }
                }
            });
        }
    }

    /**
     * Fetches the state of the room (or of the room the given user owns) into the store.
     */
    public void getRoomState(String jid, Callback<RoomState> callback) {
        UmsService server = service();
        if (server != null) {
            // With no server set, nothing is sent and the callback is never called.
            server.getRoom(jid).enqueue(new RoomReply(callback));
        }
    }

    /**
     * Sets the room's state on the server (joined, left) and stores what the server keeps.
     */
    public void updateRoomState(RoomState room, Callback<RoomState> callback) {
        UmsService server = service();
        if (server != null) {
            // As in getRoomState, with no server there is no request and no callback.
            server.putRoom(room.getJid(), room).enqueue(new RoomReply(callback));
        }
    }

    /**
     * Reloads the deployment config (kept in the settings; its landing target becomes the landing
     * page) and the branding, which is applied; a logo source other than the one held drops the
     * cached logos first, so the new logo is fetched.
     */
    public void refresh() {
        UmsService server = service();
        if (server == null) {
            return;
        }
        // Config and branding are requested independently; either may arrive first, or fail alone.
        server.getConfig().enqueue(new Reply<ConfigDetailsBean>(null) {
            @Override
            void onBody(ConfigDetailsBean config) {
                PreferenceUtils.putString(CONFIG, gson.toJson(config));
                // The landing target is stored as its enum ordinal, and only when the config names
                // one; otherwise the previous value stays.
                if (config.getDeploymentModel() != null && config.getDeploymentModel().getTargetType() != null) {
                    PreferenceUtils.putInt("landing_page", config.getDeploymentModel().getTargetType().ordinal());
                }
                // Runs after the JSON is stored, so the stored config is already the new one when
                // AppSettings is told.
                AppSettings.getInstance().onConfigDownloaded();
            }
        });
        server.getBranding().enqueue(new Reply<DynamicBrandingResponse>(null) {
            @Override
            void onBody(DynamicBrandingResponse branding) {
                DynamicBrandingResponse.Branding served = branding.getBranding();
                // The logo source is compared as text with the held brand, and missing images
                // count as a null source. Two null sources match and keep the cache, while "a"
                // against "b" clears it.
                if (served != null && !TextUtils.equals(BrandingHelper.brand,
                        served.getImages() == null ? null : served.getImages().getSrc())) {
                    BrandingHelper.clearCachedLogos(AppUtils.getAppContext());
                }
                // When the reply holds no branding, the cache is kept, but the reply is still set
                // and applied.
                BrandingHelper.setBranding(branding);
                BrandingHelper.applyBranding(AppUtils.getAppContext());
            }
        });
    }

    /**
     * Stores a message from the server, seen from this user: whether this user sent it, and its
     * read state, which a message already stored keeps.
     */
    private MessageBean store(Message message) {
        MessageBean bean = new MessageBean(message);
        String me = getUserJid();
        // A null user address makes every message a received one. The match against the writer
        // ignores case.
        bean.setIsSender(me != null && me.equalsIgnoreCase(AppUtils.getWriter(message)));
        MessageBean stored = db().getMessage(bean.getMsgId());
        // A message not stored before is read when this user sent it and unread otherwise.
        bean.setReadState(stored != null ? stored.getReadState()
                : bean.isSender() ? MessageBean.STATE_READ : MessageBean.STATE_UNREAD);
        if (stored == null && !bean.isSender()) {
            // A newly received message: the open chat plays the receive sound once.
            AppUtils.playMessageSound = true;
        }
        db().saveMessage(bean);
        // Returns the saved bean, so sendMessage can later mark that same object failed.
        return bean;
    }

    /**
     * Saves the room before the caller's callback is called.
     */
    private static class RoomReply extends Reply<RoomState> {
        RoomReply(Callback<RoomState> callback) {
            super(callback);
        }

        @Override
        void onBody(RoomState room) {
            db().saveRoom(room);
        }
    }

    /**
     * Handles a reply's body (or its failure), then answers the caller's callback, if any.
     */
    private abstract static class Reply<T> implements Callback<T> {
        /**
         * May be null; then only the body handling runs.
         */
        private final Callback<T> callback;

        Reply(Callback<T> callback) {
            this.callback = callback;
        }

        abstract void onBody(T body);

        void onError(String what, Throwable t) {
            Logger.error(TAG, what, t);
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // A successful status with an empty body counts as an error.
            if (response.isSuccessful() && response.body() != null) {
                onBody(response.body());
            } else {
                onError("Messaging server answered " + response.code() + " to " + call.request().url(), null);
            }
            // The caller always gets the raw response after the store has been updated, even for
            // an error status, so it must check isSuccessful itself.
            if (callback != null) {
                callback.onResponse(call, response);
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Transport failures are logged and passed on unchanged.
            onError("Messaging server request failed: " + call.request().url(), t);
            if (callback != null) {
                callback.onFailure(call, t);
            }
        }
    }
}
