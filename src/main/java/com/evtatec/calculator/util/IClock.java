package com.evtatec.calculator.util;

/**
 * Source of the current time, in milliseconds since the epoch.
 */
@FunctionalInterface
public interface IClock {
  long getTime();
}
