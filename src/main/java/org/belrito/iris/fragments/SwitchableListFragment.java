/*
 * Base list screen that keeps every loaded row and shows the ones matching the search text in a
 * RecyclerView. Subclasses supply the rows, the tap action and the empty text, and may name a
 * store address to watch. Rows are read in reload: on start, on a watched change, on reconnection,
 * or on request. filter, reset and removeRows change what is shown without reading again. show()
 * always rebuilds the shown list from all rows and the query, then toggles the empty text.
 */
package org.belrito.iris.fragments;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtils;

/**
 * A list screen: shows the rows it reads from the local store, filtered by the search text, and
 * reads them again when the network comes back.
 */
public abstract class SwitchableListFragment extends SwitchableFragment {

    /**
     * One row: a title, a line below it and the item it stands for.
     */
    protected static class Row {
        /**
         * Title and second line are the text the filter searches; either may be null.
         */
        final String title;
        final String subtitle;
        /**
         * Passed unchanged to onRowClick; its type is up to the subclass.
         */
        final Object item;

        public Row(String title, String subtitle, Object item) {
            this.title = title;
            this.subtitle = subtitle;
            this.item = item;
        }
    }

    /**
     * Every loaded row; the adapter only ever receives a filtered copy.
     */
    private final List<Row> rows = new ArrayList<>();
    private final RowAdapter adapter = new RowAdapter();
    private TextView emptyView;
    /**
     * Null or empty means no filtering.
     */
    private String query;
    /**
     * Set by watch, usually from a subclass constructor, and read in onStart.
     */
    private Uri watchedUri;
    /**
     * Its handler runs on the main looper, so reload and its view updates run on the UI thread.
     */
    private final ContentObserver storeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    /**
     * The rows to show, read from the store.
     */
    protected abstract List<Row> loadRows();

    protected abstract void onRowClick(Object item);

    /**
     * The text shown while the list is empty.
     */
    protected abstract int getEmptyText();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getHostContext()));
        list.setAdapter(adapter);
        emptyView = view.findViewById(R.id.empty);
        // Set once when the view is made; show decides whether it is visible.
        emptyView.setText(getEmptyText());
        return view;
    }

    /**
     * Reads the rows again whenever the store announces a change under the address (the rows are
     * read each time the screen starts).
     */
    protected void watch(Uri uri) {
        // Only stores the address, so it is safe from a constructor. An address set after onStart
        // takes effect at the next start.
        watchedUri = uri;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (watchedUri != null) {
            // Descendants are included, so changes under child addresses also trigger a reload.
            requireContext().getContentResolver().registerContentObserver(watchedUri, true, storeObserver);
        }
        // Reads the rows on every start, watched or not.
        reload();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs even when nothing was registered.
        requireContext().getContentResolver().unregisterContentObserver(storeObserver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that later show calls skip the empty text of a destroyed view.
        emptyView = null;
    }

    /**
     * Reads the rows from the store again.
     */
    public void reload() {
        // Without a view the rows stay empty, so loadRows is never called before onCreateView or
        // after onDestroyView.
        rows.clear();
        if (getView() != null) {
            rows.addAll(loadRows());
        }
        // Applies the current query to the new rows.
        show();
    }

    /**
     * Empties the list and drops the search text until the next reload.
     */
    public void reset() {
        // Keeps the view but empties the rows; the next reload fills them again.
        rows.clear();
        query = null;
        show();
    }

    /**
     * Shows only the rows whose title or second line contains the text (all when empty).
     */
    public void filter(String query) {
        // Works on the rows already loaded, without reading the store.
        this.query = query;
        show();
    }

    protected void removeRows(Predicate<Object> match) {
        // Walks backwards so a removal does not shift rows still to be checked.
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (match.test(rows.get(i).item)) {
                rows.remove(i);
            }
        }
        show();
    }

    /**
     * While the search field has the focus the list gives it up; otherwise the list takes it.
     */
    public void setSearchFocus(boolean searchFocused) {
        // Nothing happens while there is no view.
        View view = getView();
        if (view != null) {
            if (searchFocused) {
                view.clearFocus();
            } else {
                view.requestFocus();
            }
        }
    }

    @Override
    public void onStateChanged(boolean connected) {
        // Losing the connection keeps the current rows.
        if (connected) {
            reload();
        }
    }

    private void show() {
        List<Row> shown = new ArrayList<>();
        // Matching ignores case, using the default locale: "ann" matches "Anna" in the title or
        // the second line.
        String q = TextUtils.isEmpty(query) ? null : query.toLowerCase();
        for (Row row : rows) {
            if (q == null || contains(row.title, q) || contains(row.subtitle, q)) {
                shown.add(row);
            }
        }
        // The adapter gets a new list each time, never the rows list itself.
        adapter.setRows(shown);
        if (emptyView != null) {
            // Shown whenever nothing matches, whether the rows are empty or the query filters them
            // all out.
            emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The contact's full name in the order the contact display settings give, or the fallback
     * when it has none.
     */
    static String nameOf(Contact contact, String fallback) {
        // No contact, or a name that is blank after trimming, both give the fallback.
        if (contact == null) {
            return fallback;
        }
        String name = AppUtils.formatName(contact.getFirstName(), contact.getLastName()).trim();
        return name.isEmpty() ? fallback : name;
    }

    private static boolean contains(String text, String query) {
        // A null title or second line never matches.
        return text != null && text.toLowerCase().contains(query);
    }

    /**
     * Binds the shown rows to list_row views.
     */
    private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Row> shown = new ArrayList<>();

        void setRows(List<Row> rows) {
            // Swaps in the list and rebinds everything; no per-item change animations.
            shown = rows;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);
            // An empty anonymous subclass, since the library's ViewHolder is abstract; views are
            // found again on each bind.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Row row = shown.get(position);
            ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(row.title);
            TextView subtitle = holder.itemView.findViewById(R.id.row_subtitle);
            subtitle.setText(row.subtitle);
            // The second line is hidden when null or empty, so the title stands alone.
            subtitle.setVisibility(TextUtils.isEmpty(row.subtitle) ? View.GONE : View.VISIBLE);
            // Each bind sets a new listener on the recycled view, so a tap reports the row now
            // bound there.
            holder.itemView.setOnClickListener(v -> onRowClick(row.item));
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    }
}
