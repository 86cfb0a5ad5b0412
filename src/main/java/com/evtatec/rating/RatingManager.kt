package com.evtatec.rating

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.evtatec.android.util.getVersionName
import com.evtatec.calculator.util.IClock
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Collections

/**
 * Decides when to prompt for a rating and records the user's answers. When enabled is false,
 * shouldDisplayRatingDialog always returns false.
 */
class RatingManager(
    application: Application,
    private val appName: String,
    private val clock: IClock,
    private val enabled: Boolean
) : RatingDialogFragment.Callback {

    companion object {

        private const val TAG = "RatingManager"

        /**
         * Delay between an app's installation and the cycles that can first trigger the display of the FRD, in days.
         */
        private const val minDaysOfUse = 5L

        /**
         * Minimum interval in days between 2 consecutive cycles showing the RatingDialog.
         */
        private const val minIntervalShowingDays = 30L

        /**
         * Maximum number of cycles in a year that can display the FRD.
         */
        private const val maxDialogAYear = 3L

        /**
         * Minimum crash-free time before a cycle can display the FRD, in days.
         */
        private const val minCrashlessDays = 14L



        // Preference keys
        private const val PREF_STOP_SHOWING = "pref_rating_stop_showing"
        private const val PREF_LAST_CRASH_TIMESTAMP_MILLIS = "pref_rating_last_crash_timestamp_millis"
        private const val PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS = "pref_rating_first_launch_timestamp_millis"

        // File for storing dialog timestamps list
        private const val FILE_DIALOGSHOWN_TIMESTAMP = "pref_rating_dialogshowntimestamps_filename"

        private const val minuteInMillis = 60_000L
        /**
         * dayInMillis is 86,400,000. A year is a flat 365 days, ignoring leap days.
         */
        private const val dayInMillis = 24 * 60 * minuteInMillis
        private const val yearInMillis = 365 * dayInMillis
    }

    private val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(application)
    private val versionName: String = application.getVersionName()

    /**
     * This must be declared before dialogShownTimestamps, because loading synchronizes on this
     * object during initialization.
     */
    private val dialogShownTimestampsFile = File(application.filesDir, FILE_DIALOGSHOWN_TIMESTAMP)

    private val dialogShownTimestamps = loadLastDialogShownTimestamps()

    private val firstLaunchTimestampMillis: Long
        get() = sharedPrefs.getLong(PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS, 0)
    /**
     * This is 0 when no dialog has been recorded, so the interval check passes.
     */
    private val lastShownDialog: Long
        get() = if (dialogShownTimestamps.isEmpty()) 0 else Collections.max(dialogShownTimestamps)
    /**
     * This is 0 when no crash has been recorded, so the crash-free check passes.
     */
    private val lastCrashTimestampMillis: Long
        get() = sharedPrefs.getLong(PREF_LAST_CRASH_TIMESTAMP_MILLIS, 0)
    private val currentTimestamp: Long
        get() = clock.time

    init {
        saveFirstLaunch()
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

            // A dialog restored after recreation has lost its callback, so this attaches the
            // manager to it again.
            override fun onActivityStarted(activity: Activity) {
                (activity as? AppCompatActivity)?.supportFragmentManager?.findFragmentByTag(RatingDialogFragment.TAG)?.let {
                    (it as? RatingDialogFragment)?.setCallback(this@RatingManager)
                }
            }

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}
        })
    }

    /**
     * Callback for when the user declines to rate the app
     */
    override fun onStop() {
        // Both "rate" and "stop" store the current version. The dialog returns only once the
        // major.minor version is higher.
        saveStopShowing()
    }

    /**
     * Callback for when the user decides to rate the app
     */
    override fun onRate() {
        saveStopShowing()
    }

    /**
     * Callback for when the user decides to rate the app later
     */
    override fun onLater() { /* NO-OP */ }

    /**
     * Whether the Dialog to ask for rating in app store should be displayed.
     *
     * @return True if the Dialog should be displayed, false otherwise.
     */
    fun shouldDisplayRatingDialog(): Boolean {
        val timestamp = currentTimestamp

        // Filter away timestamps older than a year, and count.
        val yearShowingDialogsCount =
            dialogShownTimestamps.asSequence().filter { timestamp - it < yearInMillis }.count()

        var rateEnabled = false
        if (enabled) {
            // Every condition must hold. Example: first launch on day 0, last dialog on day 40, no
            // crash. On day 75, 35 days have passed since day 40, at least the 30 needed, so the
            // dialog is allowed, as long as fewer than 3 dialogs fall in the last year and no stop
            // version blocks it.
            rateEnabled = (!shouldStopShowing()
                    && (timestamp - lastShownDialog >= minIntervalShowingDays * dayInMillis)
                    && (timestamp - firstLaunchTimestampMillis >= minDaysOfUse * dayInMillis)
                    && (timestamp - lastCrashTimestampMillis >= minCrashlessDays * dayInMillis)
                    && yearShowingDialogsCount < maxDialogAYear)
        }

        return rateEnabled
    }

    /**
     * Display the Dialog to ask for rating in app store.
     */
    fun displayRatingDialog(fragmentManager: FragmentManager) {
        // The timestamp is recorded even when show() skips or fails.
        saveLastShownDialog()
        RatingDialogFragment.newInstance(appName, this).show(fragmentManager)
    }

    /**
     * Record that the application has crashed just now.
     */
    fun saveCrash() {
        // commit() writes synchronously, so the crash time is stored before this returns, unlike
        // apply().
        sharedPrefs.edit().putLong(PREF_LAST_CRASH_TIMESTAMP_MILLIS, currentTimestamp).commit()
    }

    /**
     * Save the first launch time.
     */
    private fun saveFirstLaunch() {
        if (!sharedPrefs.contains(PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS))
            sharedPrefs.edit().putLong(PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS, currentTimestamp).apply()
    }

    /**
     * Save the last shown dialog timestamp.
     */
    private fun saveLastShownDialog() {
        dialogShownTimestamps.add(currentTimestamp)
        saveLastDialogShownTimestamps(dialogShownTimestamps)
    }

    /**
     * Save the current application version
     */
    private fun saveStopShowing() {
        // Save the current version
        internalSetAppVersion(versionName)
    }

    /**
     * Returns true if the current version (major.minor) is not newer than the one stored in the Shared Preferences
     */
    private fun shouldStopShowing(): Boolean {
        return try {
            sharedPrefs.getString(PREF_STOP_SHOWING, null)?.let {
                // dropLastWhile removes trailing empty parts. For example, "2.3." splits to ["2",
                // "3"].
                val current = versionName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                val savedVersion = it.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                when {
                    // A version with fewer than two parts, or a non-numeric part (toInt throws and
                    // is caught below), suppresses the dialog.
                    current.size < 2 || savedVersion.size < 2 -> true
                    else -> {
                        val curMajor = current[0].toInt()
                        val curMinor = current[1].toInt()
                        val saveMajor = savedVersion[0].toInt()
                        val saveMinor = savedVersion[1].toInt()
                        // For example, with saved "2.3.1": a current "2.4.0" gives false (show
                        // again), and a current "2.3.9" gives true.
                        !(curMajor > saveMajor || (curMajor == saveMajor && curMinor > saveMinor))
                    }
                }
            } ?: false
        } catch (e: Exception) {
            true
        }
    }

    private fun saveLastDialogShownTimestamps(lastDialogShownTimestamps: List<Long>) {
        synchronized(dialogShownTimestampsFile) {
            // Search file, create it if necessary
            if (!dialogShownTimestampsFile.exists()) {
                try {
                    // If the file cannot be created, the new timestamp is kept only in memory
                    // until the process ends.
                    if (!dialogShownTimestampsFile.createNewFile()) {
                        Log.e(TAG, "Error while creating dialog timestamps Json file")
                        return
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "Error while creating dialog timestamps Json file", e)
                    return
                }
            }
            // Write List<Long>
            try {
                FileWriter(dialogShownTimestampsFile).use {
                    GsonBuilder().create().toJson(lastDialogShownTimestamps, it)
                }
            } catch(e: IOException) {
                Log.e(TAG, "Failed to serialize dialog timestamps", e)
            }
        }
    }

    private fun loadLastDialogShownTimestamps(): ArrayList<Long> {
        synchronized(dialogShownTimestampsFile) {
            if (dialogShownTimestampsFile.isFile) {
                try {
                    JsonReader(FileReader(dialogShownTimestampsFile)).use {
                        // Gson yields null for an empty file, and this becomes an empty list.
                        return ArrayList(Gson().fromJson<List<Long>>(it, object : TypeToken<List<Long>>() {}.type) ?: emptyList<Long>())
                    }
                } catch(e: IOException) {
                    Log.e(TAG, "Dialog timestamps json file not found or reading error", e)
                }
            }
            return ArrayList()
        }
    }

    /**
     * Reset the application information
     */
    fun reset() {
        // Delete timestamps json file
        synchronized(dialogShownTimestampsFile) { if (dialogShownTimestampsFile.isFile) { dialogShownTimestampsFile.delete() } }

        // Writing a null string removes the stop key. The 5-day wait restarts from now, and no
        // crash is on record.
        sharedPrefs.edit()
            .putString(PREF_STOP_SHOWING, null)
            .putLong(PREF_LAST_CRASH_TIMESTAMP_MILLIS, 0)
            .putLong(PREF_FIRST_LAUNCH_TIMESTAMP_MILLIS, currentTimestamp)
            .apply()

        // Timestamps json file is now deleted, therefore this returns an empty list
        dialogShownTimestamps.clear()
        dialogShownTimestamps.addAll(loadLastDialogShownTimestamps()) // should be empty

        saveFirstLaunch()
    }

    /**
     * Storing a version here suppresses the dialog until versionName's major.minor exceeds it.
     */
    fun internalSetAppVersion(version: String) {
        sharedPrefs.edit().putString(PREF_STOP_SHOWING, version).apply()
    }
}
