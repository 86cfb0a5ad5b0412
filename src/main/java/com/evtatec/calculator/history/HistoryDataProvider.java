package com.evtatec.calculator.history;

import androidx.annotation.Nullable;

/**
 * Gives access to the application's history, its editor and its storage.
 */
public interface HistoryDataProvider
{
  /**
   * Returns null when there is no engine.
   */
  @Nullable
  HistoryBundle getHistoryBundle();
}
