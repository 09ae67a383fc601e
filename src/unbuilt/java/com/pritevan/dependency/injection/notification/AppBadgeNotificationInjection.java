package com.pritevan.dependency.injection.notification;

import android.content.Context;

import com.pritevan.feature.notification.appbadge.AppBadgeNotificationUseCase;
import com.pritevan.feature.notification.appbadge.AppBadgeNotificationUseCaseImpl;
import com.pritevan.storage.preferences.Preferences;

/**
 * Keeps the context and preferences it was built with and creates one badge use case from them at
 * construction.
 */
public final class AppBadgeNotificationInjection {

    public final Context context;
    public final Preferences preferences;
    public final AppBadgeNotificationUseCaseImpl appBadgeNotificationUseCase;

    public AppBadgeNotificationInjection(Context context, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;
        // The use case gets the same context and preferences the getters expose.
        appBadgeNotificationUseCase = new AppBadgeNotificationUseCaseImpl(context, preferences);
    }

    public final AppBadgeNotificationUseCase getAppBadgeNotificationUseCase() {
        return appBadgeNotificationUseCase;
    }

    public final Context getContext() {
        return context;
    }

    public final Preferences getPreferences() {
        return preferences;
    }
}
