/*
 * Builds export parameters whose JIIX output includes strokes and glyphs, or null if no parameter
 * set could be created.
 */
package com.evtatec.iink.ext

import com.evtatec.iink.Engine
import com.evtatec.iink.ParameterSet

fun Engine.buildDragAndDropParameterSet(): ParameterSet? =
    createParameterSet()?.let { parameterSet ->
        parameterSet.setBoolean("export.jiix.strokes", true)
        parameterSet.setBoolean("export.jiix.glyphs", true)
        parameterSet
    }
