package com.pritevan.feature.inboxmessage.ui;

import com.pritevan.feature.notification.appbadge.UnreadBadgeNotificationListener;

/**
 * Plain mutable holder; the flag starts false and the listener null until set.
 */
public final class InboxMessageCenter {

    /**
     * Badges stay off unless this is set to true.
     */
    public boolean unreadBadgeEnabled;

    public UnreadBadgeNotificationListener unreadBadgeNotificationListener;

    public final boolean getUnreadBadgeEnabled() {
        return unreadBadgeEnabled;
    }

    public final UnreadBadgeNotificationListener getUnreadBadgeNotificationListener() {
        return unreadBadgeNotificationListener;
    }

    public final void setUnreadBadgeEnabled(boolean unreadBadgeEnabled) {
        this.unreadBadgeEnabled = unreadBadgeEnabled;
    }

    public final void setUnreadBadgeNotificationListener(UnreadBadgeNotificationListener unreadBadgeNotificationListener) {
        this.unreadBadgeNotificationListener = unreadBadgeNotificationListener;
    }
}
