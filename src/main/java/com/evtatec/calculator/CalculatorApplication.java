/*
 * Application object that fills its engine, settings, rating manager and typefaces from
 * CalculatorAppModule in onCreate(), then builds the history bundle, background task thread and
 * image storage on first request and reuses them. The history bundle joins a HistoryStorage, a
 * size-limited History and a configured iink Editor, and onTerminate() takes that editor apart
 * again. Analytics and crash-report consent go to the settings and to Firebase, and disabling both
 * triggers a data reset on the background thread.
 */
package com.evtatec.calculator;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Build;
import android.os.StrictMode;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.evtatec.calculator.di.CalculatorAppModule;
import com.evtatec.calculator.editor.EditorFactoryKt;
import com.evtatec.calculator.history.History;
import com.evtatec.calculator.history.HistoryBundle;
import com.evtatec.calculator.history.HistoryDataProvider;
import com.evtatec.calculator.history.HistoryStorage;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.util.IClock;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.iink.Configuration;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;

import java.io.File;
import java.util.Map;

/**
 * Base application for the MyScript Calculator, with the following features:
 * <ul>
 * <li>History: manage the History entries</li>
 * </ul>
 */
public class CalculatorApplication extends Application implements IMediaPlayerConfigurer.Provider,
        BackgroundTaskHandlerThread.Provider, HistoryDataProvider, ImageStorage.Provider
{

    // Override default night mode to light mode
    static {
        // Runs once when the class loads, before any activity is created, so every screen starts
        // in light mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Multiplied by the display's scaledDensity for the history editor's conversion scale, e.g.
     * 3.0 × 2.0 gives 6.0.
     */
    private static final float FONT_SCALE_RATIO = 2.0f;

    private static final long DEFAULT_PROGRESS_ANIMATION_TICK = 16;

    /**
     * Built at field initialization, so it is ready before onCreate() reads its getters.
     */
    private final CalculatorAppModule mAppModule = new CalculatorAppModule(this);
    private BackgroundTaskHandlerThread mBackgroundTaskHandlerThread;
    private HistoryBundle mHistoryBundle;
    private Optional2<Engine> mOptionalEngine;
    private Settings mSettings;
    private RatingManager mRatingManager;
    private Map<String, Typeface> mTypefaces;
    private ImageStorage mImageStorage;

    @Override
    public void onCreate() {
        super.onCreate();
        // These fields must be set before getHistoryBundle() or getImageStorage() is called, as
        // both read them.
        mOptionalEngine = mAppModule.getMyScriptEngine();
        mSettings = mAppModule.getSettings();
        mRatingManager = mAppModule.getRatingManager();
        mTypefaces = mAppModule.getTypefaces();

        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Chains to the previous default handler after saving the crash, so the normal crash
        // handling still happens.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            mRatingManager.saveCrash();
            defaultHandler.uncaughtException(thread, e);
        });
        if (mOptionalEngine.isPresent()) {
            // Application settings are applied only when an engine could be obtained.
            mSettings.setApplicationSettings();
        }
    }

    @Override
    public void onTerminate() {
        // Nothing was created, so nothing needs releasing, if the history bundle was never
        // requested.
        if (mHistoryBundle != null) {
            // Safely detach the model from the editor before closing it
            Editor editor = mHistoryBundle.getHistoryEditor();
            editor.setPart(null);
            editor.getConfiguration().close();
            editor.setFontMetricsProvider(null);
            editor.close();
        }
        super.onTerminate();
    }

    protected void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .penaltyFlashScreen()
                .build());

        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder()
                .detectActivityLeaks()
                .detectLeakedClosableObjects()
                .detectFileUriExposure();
        // These detectors exist only from Android O and P respectively, hence the version checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vmPolicyBuilder.detectContentUriWithoutPermission();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            vmPolicyBuilder.detectNonSdkApiUsage();
        }
        vmPolicyBuilder.penaltyLog();
        StrictMode.setVmPolicy(vmPolicyBuilder.build());
    }

    public CalculatorAppModule getAppModule() {
        return mAppModule;
    }

    @Override
    public IMediaPlayerConfigurer getMediaPlayerConfigurer() {
        // The lambda calls getProgressAnimationTick() on each use, so a subclass override of the
        // tick is picked up.
        return this::getProgressAnimationTick;
    }

    public int getUndoSnackbarDuration() {
        return getResources().getInteger(R.integer.history_undo_snackbar_duration);
    }

    @Override
    public HistoryBundle getHistoryBundle() {
        // Returns null without caching when no engine is present, so a later call tries again.
        if (mHistoryBundle == null) {
            Engine engine = mOptionalEngine.get();
            if (engine == null) {
                return null;
            }

            final String historyFolderName = getHistoryFolderName();
            final File historyFolder = new File(getFilesDir(), historyFolderName);
            historyFolder.mkdirs();

            mSettings.setHistoryFolder(historyFolder);

            HistoryStorage storage = new HistoryStorage(engine, getImageStorage(), historyFolder, getClock());
            History history = new History(storage, getHistorySizeLimit());
            // The history editor gets its own configuration: conversion does not follow input
            // size, uses the fixed scale above, and neither converts automatically nor when a part
            // is set.
            Editor historyEditor = EditorFactoryKt.createEditor(this, engine, mTypefaces);
            Configuration configuration = historyEditor.getConfiguration();
            configuration.setBoolean("math.convert.match-input-size", false);
            configuration.setNumber("math.convert.scale", getResources().getDisplayMetrics().scaledDensity * FONT_SCALE_RATIO);
            configuration.setBoolean("math.convert.auto", false);
            configuration.setBoolean("math.convert.on-set-part", false);
            mHistoryBundle = new HistoryBundle(history, historyEditor, storage);
        }
        return mHistoryBundle;
    }

    protected int getHistorySizeLimit() {
        return getResources().getInteger(R.integer.history_size_limit);
    }

    public IClock getClock() {
        return System::currentTimeMillis;
    }

    @Override
    public synchronized BackgroundTaskHandlerThread getBackgroundTaskHandlerThread() {
        // A new thread replaces one that is missing or no longer ready; the method is synchronized
        // so concurrent callers get the same thread.
        if (!hasBackgroundTaskHandlerThread()) {
            mBackgroundTaskHandlerThread = new BackgroundTaskHandlerThread();
            mBackgroundTaskHandlerThread.start();
        }
        return mBackgroundTaskHandlerThread;
    }

    @Override
    public synchronized boolean hasBackgroundTaskHandlerThread() {
        return mBackgroundTaskHandlerThread != null && mBackgroundTaskHandlerThread.isReady();
    }

    @Override
    public synchronized ImageStorage getImageStorage() {
        // Likewise replaces the storage once it reports it is no longer ready.
        if (mImageStorage == null || !mImageStorage.isReady()) {
            mImageStorage = new ImageStorage(this, mTypefaces);
        }
        return mImageStorage;
    }

    /**
     * Records that consent was given and stores both choices; Firebase analytics and Crashlytics
     * collection are only switched on here, never off, and Firebase data is reset when both are
     * declined.
     */
    public void initialAnalyticsSetup(final boolean isGlobalAnalyticsEnabled, final boolean isCrashEnabled) {
        Settings.setUserConsentDone(this, true);
        mSettings.setAppAnalyticsEnabled(isGlobalAnalyticsEnabled);
        mSettings.setCrashReportsEnabled(isCrashEnabled);
        if (isGlobalAnalyticsEnabled) {
            FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(true);
        }
        if (!isGlobalAnalyticsEnabled && !isCrashEnabled) {
            resetAllAnalytics();
        }
        if (isCrashEnabled) {
            setupCrashlytics(true);
        }
    }

    public void setupAnalytics() {
        // Key 0 matches neither preference key, so only the reset step can run: Firebase data is
        // cleared when both flags are off.
        setupAnalytics(mSettings.isAppAnalyticsEnabled(), mSettings.isCrashReportsEnabled(), 0);
    }

    public void setupAnalytics(final boolean isGlobalAnalyticsEnabled,
                               final boolean isCrashEnabled,
                               final int settingKey) {
        // Only the preference that changed is pushed to Firebase.
        if (settingKey == R.string.pref_app_analytics_key) {
            FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(isGlobalAnalyticsEnabled);
        }

        if (!isGlobalAnalyticsEnabled
                && !isCrashEnabled) {
            resetAllAnalytics();
        }

        if (settingKey == R.string.pref_crash_reports_key) {
            setupCrashlytics(isCrashEnabled);
        }
    }

    private void resetAllAnalytics() {
        // Deleting the installation and resetting analytics data run as a counted generic task off
        // the calling thread.
        getBackgroundTaskHandlerThread().executeAsync(() -> {
            FirebaseInstallations.getInstance().delete();
            FirebaseAnalytics.getInstance(CalculatorApplication.this).resetAnalyticsData();
        });
    }

    private void setupCrashlytics(boolean isCrashEnabled) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isCrashEnabled);
    }

    /**
     * Fixed names and the tick below are returned by overridable methods, so subclasses can supply
     * other values.
     */
    public String getEditorPackageName() {
        return "Editor.iink";
    }

    protected String getHistoryFolderName() {
        return "history";
    }

    protected long getProgressAnimationTick() {
        return DEFAULT_PROGRESS_ANIMATION_TICK;
    }
}
