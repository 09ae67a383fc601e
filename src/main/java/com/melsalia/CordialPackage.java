/*
 * Hands a React Native host one native module, built on the given context, and no view managers.
 */
package com.melsalia;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** What the React Native host calls to get this library's module. */
public final class CordialPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Makes a new module on each call and returns it in a list that cannot be changed.
    return Collections.singletonList(new CordialModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
