package com.pritevan.feature.advertisingid.usecase;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface AdvertisingIdUseCase {

    /**
     * Suspending call whose outcome is wrapped in kotlin.Result, so failures come back as values.
     */
    Object getAdvertisingIdIfChanged_IoAF18A(Continuation<? super Result<Unit>> continuation);
}
