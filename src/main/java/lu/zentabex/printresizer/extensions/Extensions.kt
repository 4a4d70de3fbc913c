/*
 * Kotlin receiver wrappers that pass the receiver, plus any arguments, straight to the matching
 * static helper, so Kotlin callers can use member syntax. Only toRectF does not delegate to a
 * helper class; it builds the copy through RectF's own constructor.
 */
package lu.zentabex.printresizer.extensions

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import lu.zentabex.printresizer.context.PageContext
import lu.zentabex.printresizer.project.PageModel
import lu.zentabex.printresizer.project.Project

// Receiver forms of the static helpers beside this file, for Kotlin callers.

fun Dialog.dismissIfShowing() = DialogKt.dismissIfShowing(this)

fun DialogInterface.cancelQuietly() = DialogKt.cancelQuietly(this)

fun DialogInterface.dismissQuietly() = DialogKt.dismissQuietly(this)

fun PageContext.requireEntry(): PageModel = EntryKt.requireEntry(this)

fun PageContext.getProject(): Project = EntryKt.getProject(this)

fun Paint.FontMetrics.getTextHeight(): Float = FontMetricsKt.getTextHeight(this)

/**
 * Declared on Float?, so it can be called on a null receiver, and the null is passed on to
 * NumberKt.isUnusable.
 */
fun Float?.isUnusable(): Boolean = NumberKt.isUnusable(this)

fun Rect.toRectF(): RectF = RectF(this)

fun RectF.scaled(factor: Float): RectF = RectKt.scaled(this, factor)

fun RectF.scaleInPlace(factor: Float): RectF = RectKt.scaleInPlace(this, factor)

fun RectF.translated(dx: Float, dy: Float): RectF = RectKt.translated(this, dx, dy)
