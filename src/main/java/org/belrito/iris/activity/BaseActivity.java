/*
 * Base for the app's screens: a screen calls initLayout in place of super.onCreate, a fragment
 * navigator over R.id.content_frame is made on first use and serves both screens and dialogs, and
 * work handed to runWhenReady runs at once or waits in a queue until the next onPostResume.
 * Setting the window background and showing an info dialog are small helpers over the platform
 * window and AlertDialog.
 */
package org.belrito.iris.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.util.BrandingHelper;

/**
 * What every screen of the app has: the layout set-up, the window colour, the fragment navigator,
 * tasks that wait until the screen is resumed, and simple information dialogs.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Made on the first call to getFragmentNavigator; the same instance then serves navigation and
     * dialogs, so its reset-pending flag is shared by both.
     */
    private FragmentNavigator fragmentNavigator;
    /**
     * Tasks handed in while the screen was below RESUMED, kept in call order and drained by
     * onPostResume.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();

    /**
     * Creates the activity and sets its layout. Screens call this from onCreate instead of
     * super.onCreate.
     */
    protected void initLayout(int layoutRes, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
    }

    public void setWindowBackground(int colorRes) {
        getWindow().setBackgroundDrawable(new ColorDrawable(BrandingHelper.resolveColor(this, colorRes)));
    }

    /**
     * The navigator for the content frame of this screen.
     */
    public FragmentNavigator getFragmentNavigator() {
        if (fragmentNavigator == null) {
            fragmentNavigator = new FragmentNavigator(getSupportFragmentManager(), R.id.content_frame);
        }
        return fragmentNavigator;
    }

    /**
     * Dialogs are shown through the same navigator.
     */
    public FragmentNavigator getDialogManager() {
        return getFragmentNavigator();
    }

    /**
     * Runs the task now when the screen is resumed; otherwise once it is.
     */
    public void runWhenReady(Runnable task) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Copied and cleared before running, so a task that queues another through runWhenReady
        // adds to the emptied list and not to the one being iterated; such a task runs at once or
        // on a later resume.
        List<Runnable> tasks = new ArrayList<>(pendingTasks);
        pendingTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    public void showInfoDialog(String title, String message) {
        // No dialog for a screen that is finishing, since its window is going away.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
