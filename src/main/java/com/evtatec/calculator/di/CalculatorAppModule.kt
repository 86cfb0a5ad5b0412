/*
 * Creates app-wide objects lazily, each built once on first access from the given Application.
 * Reading settings also forces engine creation, because Settings receives the engine result.
 */
package com.evtatec.calculator.di

import android.app.Application
import android.graphics.Typeface
import com.evtatec.certificate.MyCertificate
import com.evtatec.calculator.CalculatorApplication
import com.evtatec.calculator.R
import com.evtatec.calculator.settings.Settings
import com.evtatec.iink.Engine
import com.evtatec.iink.uireferenceimplementation.FontUtils
import com.evtatec.rating.RatingManager
import com.evtatec.util.Optional2
import leakcanary.AppWatcher
import leakcanary.ObjectWatcher

class CalculatorAppModule(
    private val application: Application
) {
    val refWatcher: ObjectWatcher by lazy { AppWatcher.objectWatcher }

    /**
     * Any Exception from certificate loading or Engine.create is caught and stored as empty, so
     * callers must handle an absent engine.
     */
    val myScriptEngine: Optional2<Engine> by lazy {
        try {
            Optional2.of(Engine.create(MyCertificate.getBytes()))
        } catch (e: Exception) {
            // Engine could not be created
            Optional2.empty<Engine>()
        }
    }

    val settings: Settings by lazy {
        Settings(application, myScriptEngine)
    }

    /**
     * Throws ClassCastException on first access if the Application is not a CalculatorApplication.
     */
    val ratingManager: RatingManager by lazy {
        RatingManager(
            application,
            application.getString(R.string.app_name),
            (application as CalculatorApplication).clock,
            application.resources.getBoolean(R.bool.enable_app_rating)
        )
    }

    /**
     * Loaded once from assets and cached.
     */
    val typefaces: Map<String, Typeface> by lazy {
        FontUtils.loadFontsFromAssets(application.assets)
    }
}
