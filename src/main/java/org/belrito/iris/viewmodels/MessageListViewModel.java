/*
 * Serves a conversation's message items as observable data and reloads them on a background thread
 * each time they are asked for. Every request posts into the same LiveData, so a caller keeps one
 * handle for all reloads.
 */
package org.belrito.iris.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.model.ListItem;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A conversation's messages from the local store, oldest first.
 */
public class MessageListViewModel extends ViewModel {
    /**
     * Static and single-threaded, so loads from every instance queue behind each other and post in
     * the order they were requested.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    private final MutableLiveData<List<ListItem>> messages = new MutableLiveData<>();

    /**
     * Loads the window's messages again in the background; the returned data gets them.
     */
    public LiveData<List<ListItem>> getMessages(String windowId) {
        // A null window posts an empty list without querying. postValue is used rather than
        // setValue because this runs off the main thread.
        LOADER.execute(() -> messages.postValue(windowId == null ? new ArrayList<>() : new ArrayList<ListItem>(
                DatabaseHelper.getInstance(AppUtils.getAppContext()).getMessages(windowId, null, 0))));
        return messages;
    }
}
