package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cisco.webexcalling.R;

/**
 * The open conversation as the home screen shows it: its pages go into the child container.
 * In the tablet's messaging split view (fragmentId 2009) it has a toolbar of its own.
 */
public class MainFragment extends ConversationFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        boolean splitView = getArguments() != null && getArguments().getInt("fragmentId", -1) == 2009;
        view.findViewById(R.id.fragment_toolbar).setVisibility(splitView ? View.VISIBLE : View.GONE);
        return view;
    }
}
