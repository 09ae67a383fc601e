package com.pritevan.feature.advertisingid.provider;

import android.content.Context;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;

import tk.a_2;

/**
 * Provider that always runs its lookup on the dispatcher given at construction, whatever
 * dispatcher the caller is on.
 */
public final class AdvertisingIdProviderImpl implements AdvertisingIdProvider {

    public final Context context;
    public final CoroutineDispatcher dispatcher;

    public AdvertisingIdProviderImpl(Context context, CoroutineDispatcher dispatcher) {
        this.context = context;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object getAdvertisingIdInfo(Continuation<? super AdvertisingIdInfo> continuation) {
        // Runs the lookup on the given dispatcher
        return BuildersKt.withContext(dispatcher, new a_2(this, null), continuation);
    }
}
