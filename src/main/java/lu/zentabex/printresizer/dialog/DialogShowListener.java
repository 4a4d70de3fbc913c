/*
 * Keeps the add-text dialog's widgets, its result listener and the shared formatting holders, and
 * when the dialog is shown it passes all of them, together with the shown dialog interface, to
 * AddTextDialog.showAndSetup. The atomic holders are shared objects, so code that changes their
 * values also changes what this listener passes on. The listener keeps no state beyond these
 * references.
 */
package lu.zentabex.printresizer.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function2;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Forwards everything it captured to AddTextDialog.showAndSetup when the dialog
 * appears. The constructor takes isItalic before isUnderline, unlike the field order, and the
 * call must keep that parameter order.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {

	/**
	 * Raw holder passed on unchanged. Its content is set up by the code it is handed to.
	 */
	public final AtomicReference btnOk;
	public final EditText input;
	/**
	 * Untyped two-argument callback, passed through to showAndSetup as is.
	 */
	public final Function2 listener;
	public final CheckBox checkBox;
	public final AlertDialog dialog;
	public final Context context;
	/**
	 * Shared holders for the chosen text colour and style flags. showAndSetup gets these same
	 * objects, not copies of their values.
	 */
	public final AtomicInteger textColorRef;
	public final AtomicBoolean isBold;
	public final AtomicBoolean isUnderline;
	public final AtomicBoolean isItalic;
	public final AtomicBoolean isStrikethrough;

	public DialogShowListener(AtomicReference btnOk, EditText input, Function2 listener, CheckBox checkBox, AlertDialog dialog, Context context, AtomicInteger textColorRef, AtomicBoolean isBold, AtomicBoolean isItalic, AtomicBoolean isUnderline, AtomicBoolean isStrikethrough) {
		this.btnOk = btnOk;
		this.input = input;
		this.listener = listener;
		this.checkBox = checkBox;
		this.dialog = dialog;
		this.context = context;
		this.textColorRef = textColorRef;
		this.isBold = isBold;
		this.isItalic = isItalic;
		this.isUnderline = isUnderline;
		this.isStrikethrough = isStrikethrough;
	}

	@Override
	public final void onShow(DialogInterface dialogInterface) {
		AddTextDialog.INSTANCE.showAndSetup(this.btnOk, this.input, this.listener, this.checkBox, this.dialog, this.context, this.textColorRef, this.isBold, this.isItalic, this.isUnderline, this.isStrikethrough, dialogInterface);
	}
}
