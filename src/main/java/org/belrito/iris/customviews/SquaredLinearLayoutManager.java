/*
 * A plain LinearLayoutManager, vertical by default, that adds nothing beyond the context
 * constructor.
 */
package org.belrito.iris.customviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical list layout of the side menu.
 */
public class SquaredLinearLayoutManager extends LinearLayoutManager {

    public SquaredLinearLayoutManager(Context context) {
        super(context);
    }
}
