/*
 * Base for the home activity's screens, tying the fragment lifecycle to the host's toolbar and
 * presence. On view creation, a screen-local toolbar gets the subclass's visible menu ids and
 * click handling. On each resume, the title is written into the enclosing pane's toolbar and
 * nested screens get a back arrow. A presence request is also sent, and its result returns on the
 * main thread to onPresenceRefresh. That method re-prepares the options menu, so
 * onPrepareOptionsMenu shows the listed items again. Subclasses mostly override getTitleRes and
 * getVisibleMenuIds.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.cisco.webexcalling.R;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.crop.ImagePicker;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.ActivityListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * What every screen of the home activity shares: its activity, the toolbar menu items it shows,
 * the back navigation of a screen hosted in another one and a presence refresh while it is shown.
 */
public abstract class BaseFragment extends Fragment implements NotifiableFragment {

    public BaseActivity getBaseActivity() {
        // Null when detached; throws ClassCastException if the host is not a BaseActivity.
        return (BaseActivity) getActivity();
    }

    public Context getHostContext() {
        // The result may be null when the fragment is not attached.
        return getActivity() != null ? getActivity() : getContext();
    }

    /**
     * Runs the task on the main thread while the screen is attached; dropped otherwise.
     */
    public void runOnUi(Runnable task) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A screen with a toolbar of its own handles that toolbar's menu itself.
        Toolbar toolbar = view.findViewById(R.id.fragment_toolbar);
        if (toolbar != null) {
            setupToolbar(toolbar, this, this::handleMenuItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showTitle();
        // A screen hosted inside another screen (not a dialog) goes back to it with the arrow.
        if (getParentFragment() != null && !(getParentFragment() instanceof DialogFragment)) {
            // Only nested screens set the arrow; top-level screens leave the activity's navigation
            // icon as it is.
            setupNavigation(true, R.drawable.action_top_nav_arrow, v -> requireActivity().onBackPressed());
        }
        // The request goes out on every resume. Its callbacks may arrive after the screen is gone,
        // and runOnUi then drops them. Retrofit counts only a 2xx response as successful, so any
        // other status is passed on as a failed refresh.
        ApiClient.getInstance().requestPresence(new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                runOnUi(() -> onPresenceRefresh(response.isSuccessful()));
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                runOnUi(() -> onPresenceRefresh(false));
            }
        });
    }

    /**
     * A photo the screen asked ImagePicker for comes back here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImagePicker.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * The title of this screen, 0 for none.
     */
    protected int getTitleRes() {
        return 0;
    }

    /**
     * The title goes into the toolbar over the pane (menu or content) the screen is shown in.
     */
    private void showTitle() {
        // Walks up two levels: the screen's view sits in a frame, and that frame's parent holds
        // the toolbar_title view. Nothing happens for a title of 0, a view not yet created, or a
        // missing title view.
        View frame = getView() != null ? (View) getView().getParent() : null;
        if (getTitleRes() != 0 && frame != null && frame.getParent() instanceof View) {
            TextView title = ((View) frame.getParent()).findViewById(R.id.toolbar_title);
            if (title != null) {
                title.setText(getTitleRes());
            }
        }
    }

    protected void setupToolbar(Toolbar toolbar, NotifiableFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        showMenuItems(toolbar.getMenu(), fragment.getVisibleMenuIds());
        toolbar.setOnMenuItemClickListener(listener);
    }

    protected boolean handleMenuItem(MenuItem item) {
        // By default, toolbar clicks go to the fragment's normal options handling, so one override
        // covers both the local toolbar and the activity menu.
        return onOptionsItemSelected(item);
    }

    /**
     * Shows the given navigation icon and listener in the activity's toolbar, or, without
     * showBack, the activity's own menu icon again.
     */
    protected void setupNavigation(boolean showBack, int imageResId, View.OnClickListener listener) {
        // Does nothing when the host does not implement ActivityListener.
        if (getActivity() instanceof ActivityListener) {
            ((ActivityListener) getActivity()).setNavigationState(showBack, listener, imageResId);
        }
    }

    /**
     * The toolbar menu items (of main_menu) this screen shows.
     */
    @Override
    public int[] getVisibleMenuIds() {
        return new int[0];
    }

    /**
     * Presence decides call and room items, so a successful refresh prepares the menu again
     * when the screen shows any.
     */
    @Override
    public void onPresenceRefresh(boolean result) {
        // Example: a failed request, or a screen with no menu ids, leaves the menu as it is.
        if (result && getVisibleMenuIds().length > 0 && getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Runs each time the menu is prepared, for example after invalidateOptionsMenu from a
        // presence refresh.
        showMenuItems(menu, getVisibleMenuIds());
        super.onPrepareOptionsMenu(menu);
    }

    private static void showMenuItems(Menu menu, int[] ids) {
        // Only ever sets items visible, never hides them; ids not in the menu are skipped.
        for (int id : ids) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(true);
            }
        }
    }
}
