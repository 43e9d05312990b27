/*
 * Draws a PanelStrong disc with two overlapping Ink ring outlines in its middle, using a thinner
 * stroke than the app glyph.
 */
package com.garvano.stereorx.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

private object ThemeLensGlyphCanvas : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) = with(canvas) {
        // The radius is half the width and the default centre is the middle of the draw area, so
        // the disc exactly fits a square canvas.
        drawCircle(PanelStrong, size.width / 2f)
        val r = size.width * .16f
        val w = size.width * .055f
        drawCircle(Ink, r, center = Offset(size.width * .42f, size.height * .5f), style = Stroke(w))
        drawCircle(Ink, r, center = Offset(size.width * .58f, size.height * .5f), style = Stroke(w))
    }
}
