/*
 * Shows the notification manager's messages in the reverse of the order it returns them, in a
 * plain one-line list built in code, and hands the tapped item's type back to the caller through
 * setResult before finishing.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cisco.webexcalling.R;

import org.belrito.iris.datamodel.NotificationModel;
import org.belrito.iris.managers.NotificationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app notifications, newest first. Tapping one answers its type as the result's "id"
 * (e.g. 1012, a call, which the home screen then shows).
 */
public class SystemNotificationsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.notifications_title);
        // Inserting each one at index 0 reverses the manager's order: [a, b, c] becomes [c, b, a].
        List<NotificationModel> notifications = new ArrayList<>();
        for (NotificationModel notification : NotificationManager.getInstance().getNotifications()) {
            notifications.add(0, notification);
        }
        List<String> texts = new ArrayList<>();
        for (NotificationModel notification : notifications) {
            texts.add(notification.getMessage());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the same reversed list the texts were built from, so the tapped row
            // and its notification always match.
            setResult(RESULT_OK, new Intent().putExtra("id", notifications.get(position).getType()));
            finish();
        });
        setContentView(list);
    }
}
