/*
 * Redraws every placed call-control widget from a stored sign-in state whenever the system asks
 * for an update. One RemoteViews is built and pushed to all widget ids. Its label says signed in
 * or signed out, and tapping it opens the home activity, with the settings action added only when
 * signed in.
 */
package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtils;

/**
 * The call-control widget: shows whether the user is signed in ("call_widget_state" 1) or not;
 * signed in, a tap opens the call-control settings, else the app.
 */
public class CallFeatureWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // A missing value defaults to 2, which counts as signed out; only a stored 1 means signed
        // in.
        boolean signedIn = PreferenceUtils.getInt("call_widget_state", 2) == 1;
        Intent intent = new Intent(context, HomeScreenActivity.class);
        if (signedIn) {
            intent.setAction("widget_settings");
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_call_feature);
        views.setTextViewText(R.id.widget_status, context.getString(signedIn ? R.string.widget_signed_in : R.string.widget_signed_out));
        // FLAG_UPDATE_CURRENT with the same request code 0 replaces the extras and action of an
        // earlier pending intent, so the action always matches the current state.
        views.setOnClickPendingIntent(R.id.widget_status,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        for (int id : appWidgetIds) {
            manager.updateAppWidget(id, views);
        }
    }
}
