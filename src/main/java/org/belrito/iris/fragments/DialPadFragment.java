/*
 * Builds a twelve-key keypad in code. Each key appends its character to the number field, and the
 * call button routes the trimmed number to the call manager according to the "sip_type" argument.
 * refresh ties the call button's enabled state to the dial pad setting and does nothing before the
 * view exists. getState reports whether anything is typed.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;

import androidx.annotation.NonNull;

import com.cisco.webexcalling.R;

import org.belrito.iris.managers.CallManager;
import org.belrito.iris.settings.AppSettings;

/**
 * The dial pad: keys enter a number (or it comes in "NUMBER_TO_DIAL") and the call button dials
 * it through the call manager: a call, or for "sip_type" 2 a transfer and 3 a conference of the
 * call in progress.
 */
public class DialPadFragment extends BaseFragment {

    public static final String TAG = "DialPadFragment";

    @Override
    protected int getTitleRes() {
        return R.string.dial_pad;
    }

    /**
     * Keys are added in this order, so the grid layout decides where they sit. Each character is
     * also the text its key appends.
     */
    private static final String KEYS = "123456789*0#";

    private EditText numberView;
    private View callButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dial_pad, container, false);
        numberView = view.findViewById(R.id.dial_number);
        GridLayout keypad = view.findViewById(R.id.dial_keys);
        for (char key : KEYS.toCharArray()) {
            Button button = new Button(inflater.getContext());
            button.setText(String.valueOf(key));
            // Each lambda captures its own key character.
            button.setOnClickListener(v -> numberView.append(String.valueOf(key)));
            keypad.addView(button);
        }
        callButton = view.findViewById(R.id.dial_call);
        callButton.setOnClickListener(v -> dial());
        // Runs after callButton is assigned, so the disabled setting applies as soon as the view
        // shows.
        refresh();
        // Prefilled only on first creation; after recreation the field restores what the user
        // typed, which this setText would overwrite.
        if (savedInstanceState == null && getArguments() != null) {
            numberView.setText(getArguments().getString("NUMBER_TO_DIAL"));
        }
        return view;
    }

    private void dial() {
        String number = numberView.getText().toString().trim();
        if (!number.isEmpty()) {
            // No arguments or no "sip_type" reads as 0, an ordinary call.
            int sipType = getArguments() == null ? 0 : getArguments().getInt("sip_type");
            if (sipType == 2) {
                CallManager.getInstance().transfer(requireActivity(), number);
            } else if (sipType == 3) {
                CallManager.getInstance().conference(requireActivity(), number);
            } else {
                CallManager.getInstance().startCall(requireActivity(), number, 1);
            }
            // Cleared only after a non-empty number is handed over; a blank entry does nothing and
            // leaves the field as it is.
            numberView.setText(null);
        }
    }

    /**
     * 0 while no number is entered, 1 while one is.
     */
    public int getState() {
        // Also 0 before the view is created.
        return numberView == null || numberView.getText().length() == 0 ? 0 : 1;
    }

    /**
     * Dialling is possible only while the dial pad is not disabled.
     */
    public void refresh() {
        if (callButton != null) {
            // The setting is read at each call and nothing here listens for changes, so callers
            // must call refresh after the setting changes.
            callButton.setEnabled(!AppSettings.getInstance().isDialpadDisabled());
        }
    }
}
