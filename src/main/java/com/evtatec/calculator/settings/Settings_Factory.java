/*
 * Supplies Settings objects to Dagger: each get() call asks both providers for a value and passes
 * them to the Settings constructor, so this factory caches nothing and builds a new Settings every
 * time.
 */
package com.evtatec.calculator.settings;

import android.content.Context;

import com.evtatec.iink.Engine;
import com.evtatec.util.Optional2;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Settings_Factory implements Factory<Settings> {
  private final Provider<Context> contextProvider;

  private final Provider<Optional2<Engine>> engineProvider;

  public Settings_Factory(Provider<Context> contextProvider, Provider<Optional2<Engine>> engineProvider) {
    this.contextProvider = contextProvider;
    this.engineProvider = engineProvider;
  }

  @Override
  public Settings get() {
    // The context is fetched before the engine, in the constructor's argument order.
    return new Settings(contextProvider.get(), engineProvider.get());
  }

  /**
   * Does the same as the constructor, but the result is typed as Factory<Settings>.
   */
  public static Factory<Settings> create(Provider<Context> contextProvider, Provider<Optional2<Engine>> engineProvider) {
    return new Settings_Factory(contextProvider, engineProvider);
  }
}
