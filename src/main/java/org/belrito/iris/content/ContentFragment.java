/*
 * The view is a single padded TextView created in code, not inflated. Its text is rebuilt from the
 * arguments each time update runs: once at creation, then on every update or refresh. Arguments
 * changed after the view exists therefore show up on the next call.
 */
package org.belrito.iris.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cisco.webexcalling.R;

import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.util.BrandingHelper;

/**
 * A content page: shows the "title" and "text" of its arguments, shown again on refresh.
 */
public class ContentFragment extends BaseFragment {

    public static final String TAG = "ContentFragment";

    private TextView textView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(requireContext());
        // Converts 16 dp to pixels. At density 2.0 this is 32 px on each side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(BrandingHelper.resolveColor(requireContext(), R.color.ContentBackground));
        update();
        return textView;
    }

    /**
     * Shows the arguments again.
     */
    public void update() {
        Bundle args = getArguments();
        // Before onCreateView, or without arguments, this does nothing.
        if (textView != null && args != null) {
            String title = args.getString("title");
            String text = args.getString("text");
            // Title "A" and text "B" give "A\n\nB". If only one is present, it is shown alone. If
            // both are null, the view is left empty.
            textView.setText(title == null ? text : text == null ? title : title + "\n\n" + text);
        }
    }

    public void refresh() {
        update();
    }
}
