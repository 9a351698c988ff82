/*
 * Drives the side menu from one MenuItemModel list whose index 0 is a slot for the header. The
 * header is drawn from state kept in the adapter itself (the NotificationHolder, the ProfileItem
 * and the pull-call flag), and every change to that state rebinds position 0. Rows pass taps to
 * SliderMenuListener with their adapter position. Header views report to the click and long-click
 * listeners, and the VoIP row's switch reports to the switch listener. findItem and
 * getPositionForId find rows by id and skip the header slot.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.webexcalling.R;

import java.util.ArrayList;

import org.belrito.iris.datamodel.MenuItemModel;
import org.belrito.iris.datamodel.NotificationModel;

/**
 * The side menu. Position 0 is the header with the user's name, the notification panel and the
 * shortcuts; the other positions are the menu rows, dividers being rows without a title or link.
 */
public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Told which menu row was tapped.
     */
    public interface SliderMenuListener {
        void onItemClick(int position);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;
    private static final int TYPE_DIVIDER = 2;

    private final Context context;
    private final ArrayList<MenuItemModel> items;
    private final SliderMenuListener listener;
    /**
     * Both are created with the adapter and handed out through getters; callers change the header
     * through them, not through the list.
     */
    private final NotificationHolder notificationHolder = new NotificationHolder();
    private final ProfileItem profileItem = new ProfileItem();
    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;
    private CompoundButton.OnCheckedChangeListener switchListener;
    /**
     * Starts true, so the shortcut stays hidden until a caller reports that a call can be pulled.
     */
    private boolean callPullUnavailable = true;

    public MenuAdapter(Context context, ArrayList<MenuItemModel> items, SliderMenuListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Clicks on the header's views (profile, presence, notification panel, shortcuts).
     */
    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(View.OnLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Gets the changes of a row's slide switch; the switch carries its position under
     * R.id.preference_slideswitch.
     */
    public void setSwitchListener(CompoundButton.OnCheckedChangeListener switchListener) {
        this.switchListener = switchListener;
    }

    public NotificationHolder getNotificationHolder() {
        return notificationHolder;
    }

    public ProfileItem getProfileItem() {
        return profileItem;
    }

    /**
     * Hides the header's pull-call shortcut while no call can be pulled (until the first pull
     * attempt after sign-in finds one).
     */
    public void setCallPullUnavailable(boolean callPullUnavailable) {
        this.callPullUnavailable = callPullUnavailable;
        // The header always sits at position 0.
        notifyItemChanged(0);
    }

    public MenuItemModel findItem(int id) {
        int position = getPositionForId(id);
        return position == RecyclerView.NO_POSITION ? null : items.get(position);
    }

    public int getPositionForId(int id) {
        // Starts at 1 because index 0 is the header's slot and is never matched; the first row
        // with the id wins.
        for (int i = 1; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        MenuItemModel item = items.get(position);
        // A row with no title resource and no link has nothing to show, so it draws as a divider.
        // Title 0 with a null link gives TYPE_DIVIDER; title 0 with a link gives a row named after
        // the link.
        return item.getTitleRes() == 0 && item.getLink() == null ? TYPE_DIVIDER : TYPE_ROW;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.menu_header, parent, false));
        } else if (viewType == TYPE_DIVIDER) {
            // Dividers need no binding, so an anonymous holder is enough, and onBindViewHolder
            // skips it.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.menu_divider, parent, false)) {
            };
        }
        return new RowHolder(inflater.inflate(R.layout.menu_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).bind();
        } else if (holder instanceof RowHolder) {
            ((RowHolder) holder).bind(items.get(position), position);
        }
    }

    /**
     * The header's notification panel: the latest in-app notification, shown or hidden.
     */
    public class NotificationHolder {
        /**
         * Starts hidden; HeaderHolder.bind reads these fields directly.
         */
        private int visibility = View.GONE;
        private String message;

        public void setVisibility(int visibility) {
            this.visibility = visibility;
            notifyItemChanged(0);
        }

        public void bindNotification(Context context, NotificationModel notificationModel) {
            // A null model clears the text but leaves the visibility as it was set.
            message = notificationModel != null ? notificationModel.getMessage() : null;
            notifyItemChanged(0);
        }
    }

    /**
     * The signed-in user shown in the header: the name, and as avatar the name's initials.
     */
    public class ProfileItem {
        private String displayName;
        private String initials;

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
            notifyItemChanged(0);
        }

        public void loadAvatar(Context context) {
            StringBuilder letters = new StringBuilder();
            if (!TextUtils.isEmpty(displayName)) {
                // Commas count as spaces, and letters come only from the first two words: "Doe,
                // Jane Ann" gives "DJ", "Jane" gives "J", and an empty name gives an empty avatar.
                for (String part : displayName.replace(",", " ").trim().split("\\s+")) {
                    if (!part.isEmpty() && letters.length() < 2) {
                        letters.append(Character.toUpperCase(part.charAt(0)));
                    }
                }
            }
            initials = letters.toString();
            // Built from the name held right now, so call it after setDisplayName; a later name
            // change keeps the old initials until loadAvatar runs again.
            notifyItemChanged(0);
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView avatarView;
        private final View notificationPanel;
        private final TextView notificationText;
        private final View pullCallShortcut;

        HeaderHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.profile_name);
            avatarView = view.findViewById(R.id.profile_avatar);
            notificationPanel = view.findViewById(R.id.sliderNotificationPanel);
            notificationText = view.findViewById(R.id.sliderNotificationText);
            pullCallShortcut = view.findViewById(R.id.shortcut_pull_call_layout);
            // Each id's click goes to itemClickListener, which is read at click time, so a
            // listener set after the header was built still gets the click. The root view is
            // matched first in case it carries one of the ids itself.
            for (int id : new int[]{R.id.slider_header, R.id.presence_container, R.id.sliderNotificationPanel,
                    R.id.shortcut_call_room_layout, R.id.shortcut_more_layout, R.id.shortcut_pull_call_layout}) {
                View clickable = view.getId() == id ? view : view.findViewById(id);
                clickable.setOnClickListener(v -> {
                    if (itemClickListener != null) {
                        itemClickListener.onClick(v);
                    }
                });
            }
            // Long press is handled only on the call room shortcut; without a listener it returns
            // false, so the press is not consumed.
            view.findViewById(R.id.shortcut_call_room_layout).setOnLongClickListener(
                    v -> itemLongClickListener != null && itemLongClickListener.onLongClick(v));
        }

        void bind() {
            nameView.setText(profileItem.displayName);
            avatarView.setText(profileItem.initials);
            notificationPanel.setVisibility(notificationHolder.visibility);
            notificationText.setText(notificationHolder.message);
            pullCallShortcut.setVisibility(callPullUnavailable ? View.GONE : View.VISIBLE);
        }
    }

    private class RowHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final CompoundButton slideSwitch;

        RowHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.menu_icon);
            titleView = view.findViewById(R.id.menu_title);
            subtitleView = view.findViewById(R.id.menu_subtitle);
            slideSwitch = view.findViewById(R.id.slideswitch);
            view.setOnClickListener(v -> {
                // The position is read at tap time; NO_POSITION, which a row can have while it is
                // being removed, is ignored.
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            });
        }

        void bind(MenuItemModel item, int position) {
            // Each part is set on both branches, so a recycled row drops the previous item's icon,
            // subtitle and switch.
            if (item.getIconRes() != 0) {
                iconView.setImageResource(item.getIconRes());
            } else {
                iconView.setImageDrawable(null);
            }
            if (item.getTitleRes() != 0) {
                titleView.setText(item.getTitleRes());
            } else {
                // A row that reaches here with title 0 has a link, because rows with neither
                // become dividers.
                titleView.setText(item.getLink().getName());
            }
            if (item.getSubtitleRes() != 0) {
                subtitleView.setText(item.getSubtitleRes());
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
            if (item.getActionHint() != 0) {
                itemView.setContentDescription(context.getString(item.getActionHint()));
            }
            itemView.setEnabled(item.isEnabled());
            titleView.setEnabled(item.isEnabled());
            // Only the VoIP row has a slide switch.
            boolean hasSwitch = item.getId() == context.getResources().getInteger(R.integer.menu_use_voip);
            // The listener is removed before setChecked, so binding a recycled switch does not
            // report a change the user never made.
            slideSwitch.setOnCheckedChangeListener(null);
            slideSwitch.setVisibility(hasSwitch ? View.VISIBLE : View.GONE);
            if (hasSwitch) {
                slideSwitch.setChecked(item.isChecked());
                // The position tag tells the shared switch listener which row changed.
                slideSwitch.setTag(R.id.preference_slideswitch, position);
                slideSwitch.setOnCheckedChangeListener(switchListener);
            }
        }
    }
}
