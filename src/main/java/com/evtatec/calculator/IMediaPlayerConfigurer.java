package com.evtatec.calculator;

/**
 * Settings of the tutorial video players: the interval, in milliseconds, between two updates of a
 * video's progress.
 */
@FunctionalInterface
public interface IMediaPlayerConfigurer {
    long getProgressAnimationTick();

    /**
     * Provides the configurer, usually the Application.
     */
    interface Provider {
        IMediaPlayerConfigurer getMediaPlayerConfigurer();
    }
}
