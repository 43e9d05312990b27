/*
 * Draws a glyph that fills the draw area: an Ink rounded square with two overlapping white ring
 * outlines, centred vertically.
 */
package com.garvano.stereorx.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

private object ThemeAppGlyphCanvas : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope): Unit = with(canvas) {
        // The corner radius is 28% of the width, for example 28 px on a 100 px canvas.
        drawRoundRect(
            color = Ink,
            size = Size(size.width, size.height),
            cornerRadius = CornerRadius(size.width * .28f),
        )
        // The ring radius is 16% and the stroke 7.5% of the width. The centres at 42% and 58% sit
        // 16% apart, which is less than the 32% sum of the radii, so the rings overlap.
        val r = size.width * .16f
        val w = size.width * .075f
        drawCircle(Color.White, r, center = Offset(size.width * .42f, size.height * .5f), style = Stroke(w))
        drawCircle(Color.White, r, center = Offset(size.width * .58f, size.height * .5f), style = Stroke(w))
    }
}
