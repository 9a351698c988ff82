package org.belrito.iris.managers;

import android.location.Location;
import android.text.TextUtils;
import android.widget.TextView;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.webexcalling.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.belrito.iris.util.PreferenceUtils;

import java.util.Locale;

/**
 * Shows presence as text, and keeps where the user's location for presence comes from: with
 * automatic location, the device's last known location (through Play services) becomes the
 * status text of the user's presence.
 */
public class PresenceRenderer {
    private static final String LOCATION_MODE = "presence_location_mode";

    public enum LocationMode {AUTOMATIC_LOCATION, MANUAL_LOCATION}

    private static PresenceRenderer instance;

    public static synchronized PresenceRenderer getInstance() {
        if (instance == null) {
            instance = new PresenceRenderer();
        }
        return instance;
    }

    public LocationMode getLocationMode() {
        return LocationMode.valueOf(PreferenceUtils.getString(LOCATION_MODE, LocationMode.AUTOMATIC_LOCATION.name()));
    }

    public void setLocationMode(LocationMode mode) {
        PreferenceUtils.putString(LOCATION_MODE, mode.name());
    }

    /**
     * Takes the connected client and, with automatic location, puts the last known location into
     * the user's presence.
     */
    public void setGoogleApiClient(GoogleApiClient client) {
        if (client == null || !client.isConnected() || getLocationMode() != LocationMode.AUTOMATIC_LOCATION) {
            return;
        }
        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(client);
            if (location != null) {
                Presence current = PresenceManager.getInstance().getPresence();
                PresenceManager.getInstance().setPresence(new Presence(
                        current != null ? current.getState() : Presence.State.AVAILABLE,
                        String.format(Locale.US, "%.4f, %.4f", location.getLatitude(), location.getLongitude())));
            }
        } catch (SecurityException e) {
            Logger.warn("PresenceRenderer", "No location permission: " + e.getMessage());
        }
    }

    /**
     * The show value a presence bean gets for the state.
     */
    public static String fromState(PresenceBean.PresenceState state) {
        return state == PresenceBean.PresenceState.PRESENCE_PENDING ? "pending" : "offline";
    }

    /**
     * Puts the presence into the view: its state and, when asked and present, its status text.
     */
    public void render(TextView view, PresenceBean presence, boolean withStatusText) {
        String show = presence.getShowValue() == null ? "" : presence.getShowValue().toLowerCase(Locale.US);
        String text;
        switch (show) {
            case "available":
                text = view.getContext().getString(R.string.status_available);
                break;
            case "away":
                text = view.getContext().getString(R.string.status_away);
                break;
            case "dnd":
                text = view.getContext().getString(R.string.status_dnd);
                break;
            case "pending":
                text = view.getContext().getString(R.string.status_pending);
                break;
            case "offline":
                text = view.getContext().getString(R.string.status_offline);
                break;
            default:
                text = presence.getShowValue();
        }
        if (withStatusText && !TextUtils.isEmpty(presence.getStatusText())) {
            text = text + " - " + presence.getStatusText();
        }
        view.setText(text);
    }
}
