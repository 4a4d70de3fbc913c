package lu.zentabex.printresizer.model

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import lu.zentabex.printresizer.R

object ErrorDialogs {

    /**
     * Shows the message with the error's own message below it. Must be called on the UI thread.
     */
    fun showError(context: Context, @StringRes messageRes: Int, error: Throwable) {
        val detail = error.localizedMessage ?: error.javaClass.simpleName
        AlertDialog.Builder(context)
            .setTitle(R.string.app_name)
            .setMessage(context.getString(messageRes) + "\n\n" + detail)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

}
