/*
 * Answers which messaging features are on: messaging through AppUtils, and contact grouping from
 * the stored settings, where it counts as on unless set to false.
 */
package org.belrito.iris.util;

/**
 * Feature switches of the messaging side, kept in the settings.
 */
public class FeatureFlags {
    private static final FeatureFlags instance = new FeatureFlags();

    public static FeatureFlags getInstance() {
        return instance;
    }

    public boolean isMessagingEnabled() {
        return AppUtils.isMessagingEnabled();
    }

    /** Favourites and groups of contacts ("contacts_grouping_enabled"). */
    public boolean isContactsGroupingEnabled() {
        return PreferenceUtils.getBoolean("contacts_grouping_enabled", true);
    }
}
