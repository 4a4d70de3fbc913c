/*
 * Casts a fragment's host activity to ResizeActivity, failing when detached or hosted elsewhere.
 */
package lu.zentabex.printresizer.extensions

import androidx.fragment.app.Fragment
import lu.zentabex.printresizer.activities.ResizeActivity

val Fragment.resizeActivity: ResizeActivity
    get() = activity as ResizeActivity
