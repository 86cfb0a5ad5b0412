/*
 * Classifies content blocks for number handling: plain numbers by their type, formatted numbers by
 * parsing the editor's JIIX export, and fractions or signed numbers by the shape of their
 * children. Each child check applies the matching parent check to the block's parent, so a block
 * without a parent is never a child.
 */
package com.evtatec.iink.ext

import com.evtatec.iink.ContentBlock
import com.evtatec.iink.Editor
import com.evtatec.iink.MimeType
import com.evtatec.iink.ext.jiix.JIIX
import java.io.IOException

@Throws(IOException::class)
fun ContentBlock.isFormattedNumber(editor: Editor): Boolean {
    val blockExport = JIIX.fromString(
        editor.export_(this, MimeType.JIIX)
    )
    // A failed parse gives false; otherwise the block counts if either the whole export or its
    // first expression is a formatted number.
    return blockExport?.isFormattedNumber ?: false
            || blockExport?.expressions?.firstOrNull()?.isFormattedNumber ?: false
}

fun ContentBlock.isNumeric() = type == "number"

/**
 * Only a fraction with exactly two childless number blocks qualifies.
 */
fun ContentBlock.isFractionParent(): Boolean {
    if (type != "fraction") {
        return false
    }

    if (children.size != 2) {
        return false
    }

    val numerator = children.first()
    if (!numerator.children.isEmpty() || !numerator.isNumeric()) {
        return false
    }

    val denominator = children.last()
    if (!denominator.children.isEmpty() || !denominator.isNumeric()) {
        return false
    }
    return true
}

fun ContentBlock.isFractionChild() =
    parent?.isFractionParent() ?: false

fun ContentBlock.isSignedNumberParent(): Boolean {
    if ((type != "+") && (type != "-")) {
        return false
    }
    if (children.size != 1) {
        return false
    }
    return children.first().isNumeric()
}

fun ContentBlock.isSignedNumberChild() =
    parent?.isSignedNumberParent() ?: false
