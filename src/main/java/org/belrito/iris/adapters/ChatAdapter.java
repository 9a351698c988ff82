/*
 * Binds a conversation's ListItem entries, each cast to MessageBean, into two row layouts chosen
 * by whether the current user wrote the message. The adapter keeps one selected position, set by a
 * long press and cleared by clearSelection. One shared click listener goes on the balloon, time
 * label, root, sender label and error mark; the latter two carry their message as a tag so the
 * listener can tell which message was tapped. clear and setItems change the passed-in list in
 * place and leave it to the caller to notify the view.
 */
package org.belrito.iris.adapters;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.ContactDirectory;
import org.belrito.iris.model.ListItem;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;

/**
 * The messages of one conversation, oldest first: received ones with their sender in group chats,
 * sent ones with a mark to resend them when sending failed, the time where an hour or more passed,
 * and the search text highlighted. A long press selects a message. Taps go to the listener (the
 * chat screen), which also clears the selection.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageHolder> {

    private static final int INCOMING = 0;
    private static final int OUTGOING = 1;
    /**
     * A time label shows above a message when at least this long has passed since the one before
     * it.
     */
    private static final long TIME_GAP = DateUtils.HOUR_IN_MILLIS;

    private final FragmentActivity activity;
    private final List<ListItem> items;
    private final String queryString;
    private final View.OnClickListener listener;
    /**
     * Adapter position of the long-pressed message, or NO_POSITION; at most one message is
     * selected at a time.
     */
    private int selected = RecyclerView.NO_POSITION;

    public ChatAdapter(FragmentActivity activity, ArrayList<ListItem> items, String queryString,
                       View.OnClickListener listener) {
        this.activity = activity;
        // Kept, not copied, so clear and setItems change the caller's list.
        this.items = items;
        this.queryString = queryString;
        this.listener = listener;
    }

    public void clear() {
        items.clear();
        selected = RecyclerView.NO_POSITION;
    }

    public void setItems(List<ListItem> list) {
        items.clear();
        items.addAll(list);
    }

    public void clearSelection() {
        int old = selected;
        selected = RecyclerView.NO_POSITION;
        if (old != RecyclerView.NO_POSITION) {
            // Only the old row needs a rebind to drop its activated state.
            notifyItemChanged(old);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every item must be a MessageBean, because message casts without a check.
        return AppUtils.isSentByMe(message(position)) ? OUTGOING : INCOMING;
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == OUTGOING ? R.layout.chat_item_outgoing : R.layout.chat_item_incoming;
        return new MessageHolder(LayoutInflater.from(activity).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        MessageBean message = message(position);
        holder.balloon.setText(highlight(message.getBody()));
        holder.balloon.setActivated(position == selected);
        holder.balloon.setOnClickListener(listener);
        holder.balloon.setOnLongClickListener(v -> {
            clearSelection();
            // Read from the holder at press time, because rows may have moved since this one was
            // bound.
            selected = holder.getAdapterPosition();
            notifyItemChanged(selected);
            return true;
        });

        long previous = position > 0 ? message(position - 1).getCreatedTs() : Long.MIN_VALUE;
        // The first row always gets a label, so Long.MIN_VALUE never enters the subtraction.
        // Otherwise the gap to the previous message decides: 10:00 then 11:00 is exactly one hour
        // and shows the label, while 10:00 then 10:59 does not.
        boolean gap = position == 0 || message.getCreatedTs() - previous >= TIME_GAP;
        holder.timeGap.setVisibility(gap ? View.VISIBLE : View.GONE);
        // The text is set even when hidden, so a recycled row never keeps another message's time.
        holder.timeGap.setText(DateUtils.formatDateTime(activity, message.getCreatedTs(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        holder.timeGap.setOnClickListener(listener);

        // A view missing from one of the two layouts is null here, so each one is bound only when
        // it is present.
        if (holder.root != null) {
            holder.root.setOnClickListener(listener);
        }
        if (holder.profile != null) {
            // The sender shows only for message types that start with "group", compared ignoring
            // case.
            boolean group = message.getType() != null && message.getType().toLowerCase().startsWith("group");
            holder.profile.setVisibility(group ? View.VISIBLE : View.GONE);
            holder.profile.setText(senderName(message));
            holder.profile.setTag(message);
            holder.profile.setOnClickListener(listener);
        }
        if (holder.sendError != null) {
            holder.sendError.setVisibility(message.isFailed() ? View.VISIBLE : View.GONE);
            holder.sendError.setTag(message);
            holder.sendError.setOnClickListener(listener);
        }
    }

    private MessageBean message(int position) {
        return (MessageBean) items.get(position);
    }

    /**
     * A guest by the name given, a member by their contact's name, else by their address.
     */
    private static String senderName(MessageBean message) {
        // A guest name is used when either of its parts is non-empty.
        if (!TextUtils.isEmpty(message.getGuestFirst()) || !TextUtils.isEmpty(message.getGuestLast())) {
            return AppUtils.formatName(message.getGuestFirst(), message.getGuestLast());
        }
        String sender = AppUtils.getWriter(message);
        // A null writer skips the directory lookup and ends as a null name.
        Contact contact = sender == null ? null : ContactDirectory.getInstance().getContactByJid(sender);
        String name = contact == null ? null : AppUtils.getDisplayName(contact);
        return TextUtils.isEmpty(name) ? sender : name;
    }

    private CharSequence highlight(String body) {
        if (body == null || TextUtils.isEmpty(queryString)) {
            return body;
        }
        SpannableString text = new SpannableString(body);
        String lower = body.toLowerCase();
        String query = queryString.toLowerCase();
        // The branded primary button colour at 30% alpha, resolved on every call.
        int color = BrandingHelper.withAlpha(BrandingHelper.resolveColor(activity, R.color.PrimaryButton), 0.3f);
        // Case-insensitive: spans are placed at indexes found in the lowercased body. The search
        // resumes after each match, so matches never overlap; "aaaa" with the query "aa" is marked
        // at 0–2 and 2–4.
        for (int at = lower.indexOf(query); at >= 0; at = lower.indexOf(query, at + query.length())) {
            text.setSpan(new BackgroundColorSpan(color), at, at + query.length(), 0);
        }
        return text;
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final View root;
        final TextView balloon;
        final TextView timeGap;
        final TextView profile;
        final View sendError;

        MessageHolder(View view) {
            super(view);
            root = view.findViewById(R.id.incoming_root);
            balloon = view.findViewById(R.id.baloonRootItem);
            timeGap = view.findViewById(R.id.timeGap);
            profile = view.findViewById(R.id.chatProfile);
            sendError = view.findViewById(R.id.msgSendErrorImg);
        }
    }
}
