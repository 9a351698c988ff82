/*
 * Base for settings screens that build their rows in code inside a vertical list. updateView
 * clears the list, adds a 20sp branded title, then calls the subclass's addRows. The subclass
 * fills the list with the add helpers, which all append to the same list in call order. Rows are
 * built once the view exists and again on every updateView.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.BrandingHelper;

/**
 * A settings screen of the home activity: a title and rows built from the current settings,
 * built again whenever the settings may have changed.
 */
public abstract class SettingsPage extends BaseFragment {

    /**
     * Set in onCreateView; null before then, and the add helpers write into it, so they must run
     * only from addRows or with a view.
     */
    private LinearLayout list;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_list, container, false);
        list = view.findViewById(R.id.settings_list);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First build, once the list exists.
        updateView();
    }

    /**
     * Builds the rows again from the current settings.
     */
    public void updateView() {
        // Does nothing before the view exists or once the fragment is detached, so early refresh
        // calls are harmless.
        if (list != null && getContext() != null) {
            // Clearing first keeps a rebuild from doubling the rows.
            list.removeAllViews();
            // The title reuses addText and is then enlarged from 16sp to 20sp.
            addText(BrandingHelper.resolveString(getContext(), getTitleRes()))
                    .setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            addRows();
        }
    }

    /**
     * String resource for the title, resolved through the branding helper.
     */
    protected abstract int getTitleRes();

    /**
     * Appends rows with the add helpers; called after the title on every rebuild.
     */
    protected abstract void addRows();

    protected HomeScreenActivity getHome() {
        return (HomeScreenActivity) requireActivity();
    }

    /**
     * 12dp padding top and bottom, 16sp text; the view is returned so callers can restyle it or
     * add a click.
     */
    protected TextView addText(CharSequence text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        int padding = dp(12);
        view.setPadding(0, padding, 0, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        list.addView(view);
        return view;
    }

    protected void addRow(CharSequence text, View.OnClickListener listener) {
        addText(text).setOnClickListener(listener);
    }

    /**
     * Resolves the string resource and adds a clickable row.
     */
    protected void addRow(int textRes, View.OnClickListener listener) {
        addRow(getString(textRes), listener);
    }

    /**
     * 48dp minimum height, tinted with the brand's WidgetOn colour.
     */
    protected void addSwitch(int textRes, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        Context context = requireContext();
        SwitchCompat view = new SwitchCompat(context);
        view.setText(textRes);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setMinHeight(dp(48));
        view.setChecked(checked);
        BrandingHelper.tintSwitch(view, BrandingHelper.resolveColor(context, R.color.WidgetOn));
        // The listener is attached after setChecked, so setting the starting state does not fire
        // it.
        view.setOnCheckedChangeListener(listener);
        list.addView(view);
    }

    /**
     * A text field of the given input type holding the given value.
     */
    protected EditText addField(int hintRes, String value, int inputType) {
        EditText view = new EditText(getContext());
        view.setHint(hintRes);
        view.setInputType(inputType);
        view.setText(value);
        list.addView(view);
        return view;
    }

    /**
     * One choice of the labels; the listener gets the index of the chosen one.
     */
    protected void addChoices(CharSequence[] labels, int checked, ChoiceListener listener) {
        RadioGroup group = new RadioGroup(getContext());
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(getContext());
            // Ids start at 1, so index i gets id i+1. With three labels and checked 1, the button
            // with id 2 is checked.
            button.setId(i + 1);
            button.setText(labels[i]);
            button.setMinHeight(dp(48));
            group.addView(button);
        }
        // An index with no button, such as -1, gives an id no button has, so none is checked.
        group.check(checked + 1);
        // Attached after check, so the starting choice is not reported; id - 1 turns the id back
        // into the index.
        group.setOnCheckedChangeListener((radioGroup, id) -> listener.onChoice(id - 1));
        list.addView(group);
    }

    protected interface ChoiceListener {
        void onChoice(int index);
    }

    /**
     * Converts dp to pixels and rounds: 12 at density 2.0 gives 24, and 12 at 1.5 gives 18.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A screen that only shows its title.
     */
    static View createTitleView(Context context, int titleRes) {
        // Static, so it takes density from the context passed in rather than from a fragment; 16dp
        // padding on all sides on the branded content background.
        TextView view = new TextView(context);
        view.setText(BrandingHelper.resolveString(context, titleRes));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundColor(BrandingHelper.resolveColor(context, R.color.ContentBackground));
        return view;
    }
}
