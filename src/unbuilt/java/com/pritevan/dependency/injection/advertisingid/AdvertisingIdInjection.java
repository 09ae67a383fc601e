package com.pritevan.dependency.injection.advertisingid;

import android.content.Context;

import com.pritevan.feature.advertisingid.provider.AdvertisingIdProvider;
import com.pritevan.feature.advertisingid.provider.AdvertisingIdProviderImpl;
import com.pritevan.feature.advertisingid.usecase.AdvertisingIdUseCase;
import com.pritevan.feature.advertisingid.usecase.AdvertisingIdUseCaseImpl;
import com.pritevan.storage.preferences.Preferences;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Wires the advertising ID provider and use case; both share one dispatcher, and the use case gets
 * this exact provider instance.
 */
public final class AdvertisingIdInjection {

    public final AdvertisingIdProviderImpl advertisingIdProvider;
    public final AdvertisingIdUseCaseImpl advertisingIdUseCase;

    public AdvertisingIdInjection(Context context, Preferences preferences, CoroutineDispatcher dispatcher) {
        advertisingIdProvider = new AdvertisingIdProviderImpl(context, dispatcher);

        // Built after the provider because it takes the provider as a dependency.
        advertisingIdUseCase = new AdvertisingIdUseCaseImpl(advertisingIdProvider, preferences, dispatcher);
    }

    public final AdvertisingIdProvider getAdvertisingIdProvider() {
        return advertisingIdProvider;
    }

    public final AdvertisingIdUseCase getAdvertisingIdUseCase() {
        return advertisingIdUseCase;
    }
}
