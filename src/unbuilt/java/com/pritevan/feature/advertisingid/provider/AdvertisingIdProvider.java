package com.pritevan.feature.advertisingid.provider;

import kotlin.coroutines.Continuation;

public interface AdvertisingIdProvider {

    /**
     * Suspending call; may return a suspension marker instead of the info.
     */
    Object getAdvertisingIdInfo(Continuation<? super AdvertisingIdInfo> continuation);
}
