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
 * appears. The constructor takes confirmFlag before dismissFlag, unlike the field order, and the
 * call must keep that parameter order.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {

	public final AtomicReference resultRef;
	public final EditText input;
	public final Function2 listener;
	public final CheckBox checkBox;
	public final AlertDialog dialog;
	public final Context context;
	public final AtomicInteger counter;
	public final AtomicBoolean initialFlag;
	public final AtomicBoolean dismissFlag;
	public final AtomicBoolean confirmFlag;
	public final AtomicBoolean cancelFlag;

	public DialogShowListener(AtomicReference resultRef, EditText input, Function2 listener, CheckBox checkBox, AlertDialog dialog, Context context, AtomicInteger counter, AtomicBoolean initialFlag, AtomicBoolean confirmFlag, AtomicBoolean dismissFlag, AtomicBoolean cancelFlag) {
		this.resultRef = resultRef;
		this.input = input;
		this.listener = listener;
		this.checkBox = checkBox;
		this.dialog = dialog;
		this.context = context;
		this.counter = counter;
		this.initialFlag = initialFlag;
		this.confirmFlag = confirmFlag;
		this.dismissFlag = dismissFlag;
		this.cancelFlag = cancelFlag;
	}

	@Override
	public final void onShow(DialogInterface dialogInterface) {
		AddTextDialog.INSTANCE.showAndSetup(this.resultRef, this.input, this.listener, this.checkBox, this.dialog, this.context, this.counter, this.initialFlag, this.confirmFlag, this.dismissFlag, this.cancelFlag, dialogInterface);
	}
}
