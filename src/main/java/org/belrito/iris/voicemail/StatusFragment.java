/*
 * Builds the voicemail screen's rows from stored settings for the shared list-fragment base, which
 * calls loadRows to fill its list and onRowClick with a tapped row's item. The two count rows
 * always appear. A third row, carrying the voicemail number as its item, appears only when a
 * number is stored.
 */
package org.belrito.iris.voicemail;

import android.text.TextUtils;

import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.fragments.SwitchableListFragment;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.settings.AppSettings;

/**
 * Voicemail: how many new and saved messages there are and the voicemail number; tapping the
 * number calls voicemail.
 */
public class StatusFragment extends SwitchableListFragment {

    public static final String TAG = "StatusFragment";

    @Override
    protected int getTitleRes() {
        return R.string.voicemail;
    }

    @Override
    protected List<Row> loadRows() {
        AppSettings settings = AppSettings.getInstance();
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(getString(R.string.voicemail_new, settings.getNewVoicemailCount()), null, null));
        rows.add(new Row(getString(R.string.voicemail_all, settings.getVoicemailCount()), null, null));
        String number = settings.getVoicemailNumber();
        if (!TextUtils.isEmpty(number)) {
            // The number is both the row's text and its click item, which is how onRowClick learns
            // what to dial.
            rows.add(new Row(number, getString(R.string.call_voicemail), number));
        }
        return rows;
    }

    @Override
    protected void onRowClick(Object item) {
        // The count rows carry a null item, so tapping them does nothing. The only non-null item
        // is the number string, which is passed to startCall with type 1.
        if (item != null) {
            CallManager.getInstance().startCall(requireActivity(), (String) item, 1);
        }
    }

    @Override
    protected int getEmptyText() {
        return R.string.voicemail;
    }
}
