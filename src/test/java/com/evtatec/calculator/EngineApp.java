package com.evtatec.calculator;

import com.evtatec.calculator.di.CalculatorAppModule;
import com.evtatec.iink.TestEngine;
import com.evtatec.util.Optional2;

import java.lang.reflect.Field;

import kotlin.LazyKt;
import leakcanary.AppWatcher;

/** The app as tests run it behind the licence check: the stand-in engine is handed in before start. */
public class EngineApp extends CalculatorApplication {
  @Override
  public void onCreate() {
    try {
      Field engine = CalculatorAppModule.class.getDeclaredField("myScriptEngine$delegate");
      engine.setAccessible(true);
      engine.set(getAppModule(), LazyKt.lazyOf(Optional2.of(TestEngine.create())));
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    // Robolectric creates a manifest provider only when its authority is looked up, which nothing does
    // for LeakCanary's installer: install LeakCanary's watcher as its provider would.
    if (!AppWatcher.INSTANCE.isInstalled()) {
      AppWatcher.INSTANCE.manualInstall(this);
    }
    super.onCreate();
  }
}
