package com.evtatec.calculator.editor

import android.content.Context
import android.graphics.Typeface
import com.evtatec.calculator.stylesheet
import com.evtatec.calculator.settings.Settings
import com.evtatec.iink.Editor
import com.evtatec.iink.Engine
import com.evtatec.iink.uireferenceimplementation.FontMetricsProvider

/**
 * Creates an instance of [Editor] for `engine`
 *
 * @param context the context providing the display metrics and the stylesheet
 * @param engine the engine
 * @param typefaces the typefaces used to measure fonts
 * @return an instance of [Editor]
 */
fun createEditor(context: Context, engine: Engine, typefaces: Map<String, Typeface>): Editor {
    // Throws if the context has no resources. The display's xdpi and ydpi size the renderer.
    val displayMetrics = context.resources?.displayMetrics!!
    // The renderer is created with a null render target. The !! throws if no renderer is returned.
    val editor = engine.createEditor(engine.createRenderer(displayMetrics.xdpi, displayMetrics.ydpi, null)!!)
    editor.setFontMetricsProvider(FontMetricsProvider(displayMetrics, typefaces))
    editor.setTheme(stylesheet(context))
    val configuration = editor.configuration
    // Only the configuration name is set here, with the middle dot always on.
    configuration.setString("math.configuration.name", Settings.CALCULATOR_CONF_NAME)
    return editor
}
