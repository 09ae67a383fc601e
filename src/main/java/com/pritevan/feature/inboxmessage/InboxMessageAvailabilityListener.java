package com.pritevan.feature.inboxmessage;

public interface InboxMessageAvailabilityListener {

    void newInboxMessagesAvailable();

    /**
     * Implementers that ignore the count can delegate to DefaultImpls.
     */
    void onUnreadCountChanged(int unreadCount);

    final class DefaultImpls {
        // Default implementation does nothing
        public static void onUnreadCountChanged(InboxMessageAvailabilityListener listener, int unreadCount) {}
    }
}
