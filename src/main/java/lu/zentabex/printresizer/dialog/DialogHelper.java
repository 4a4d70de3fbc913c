/*
 * Singleton that builds and shows the app's alert dialogs on a given context: plain and formatted
 * messages, an action dialog, single-choice pickers, a wait dialog, an about box and yes/no
 * confirmations. Each method creates a new AlertDialog.Builder and shows the dialog, except
 * createWaitDialog, which returns the dialog so the caller can show and dismiss it. Picks and
 * answers go back to callers through Kotlin function objects, which the button or item listeners
 * invoke. showActionDialog$default supplies a default title when a Kotlin caller leaves it out.
 */
package lu.zentabex.printresizer.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.adapter.UnitConverterAdapter;
import lu.zentabex.printresizer.units.UnitSystem;
import lu.zentabex.printresizer.units.UnitSystems;

public final class DialogHelper {

	public static final DialogHelper INSTANCE = new DialogHelper();

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private DialogHelper() {
	}

	public final void showEndOfSupport(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.end_of_support);
		builder.setView(R.layout.alert_end_of_support);
		builder.setPositiveButton(android.R.string.ok, DialogHelper::onEndOfSupportOk);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The varargs go to getString as format arguments. With none, as in FilterErrorCallback's
	 * call, the resource text is shown unchanged.
	 */
	public final void showFormatted(Context context, int messageId, Object... format) {
		String message = context.getString(messageId, format);
		showMessage(context, message);
	}

	private final void showMessage(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, DialogHelper::onMessageOk);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * OK only closes the dialog. The neutral button runs the callback first, then dismisses.
	 */
	public final void showActionDialog(Context context, int title, int message, int actionTitle, final Function0<Unit> callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, DialogHelper::onActionDialogOk);
		builder.setNeutralButton(actionTitle, (dialogInterface, i) -> {
			callback.invoke();
			dialogInterface.dismiss();
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Only the title has a default; the other arguments are used as given and o is ignored. For
	 * example, mask 0x02 shows R.string.app_name as the title whatever title was passed.
	 */
	public static void showActionDialog$default(DialogHelper helper, Context context, int title, int message, int actionTitle,
	                                            Function0<Unit> callback, int mask, Object o) {
		// Bit 2 of the mask marks the title as omitted
		if ((mask & 0x02) != 0) {
			title = R.string.app_name;
		}
		helper.showActionDialog(context, title, message, actionTitle, callback);
	}

	public final void showChoice(Context context, int title, String[] choices, Integer preselect, Function1<? super Integer, Unit> listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// A null preselect becomes -1, so no row is checked. Picking a row dismisses the dialog
		// and then passes the row index to the listener.
		builder.setSingleChoiceItems(choices, preselect == null ? -1 : preselect.intValue(), (dialogInterface, which) -> {
			dialogInterface.dismiss();
			listener.invoke(which);
		});
		builder.setNegativeButton(android.R.string.cancel, DialogHelper::onChoiceCancel);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public final void showUnitSystemPicker(Context context, UnitSystem actualSystem, final Function1<? super UnitSystem, Unit> callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Stays -1, with no row checked, when actualSystem is null or when no system has an equal
		// id.
		int preselect = -1;
		if (actualSystem != null) {
			// An empty systems array gives -1, which skips the search.
			int lastIndex = UnitSystems.INSTANCE.getSystems().length -1;
			if(lastIndex >= 0){
				int i=0;
				while (true){
					// Linear search by id; Objects.equals also treats two null ids as equal. With
					// ids A, B, C and actual id B, the search ends with preselect 1.
					if(!Objects.equals(UnitSystems.INSTANCE.getSystems()[i].getId(), actualSystem.getId())){
						if(i == lastIndex) break;
						i++;
					}else{
						preselect = i;
						break;
					}
				}
			}
		}
		builder.setTitle(R.string.unit_system);
		builder.setSingleChoiceItems(new UnitConverterAdapter(UnitSystems.INSTANCE.getSystems(), context), preselect, (dialogInterface, which) -> {
			// which indexes getSystems() again. It matches the adapter's row only while that array
			// keeps the same order between calls.
			callback.invoke(UnitSystems.INSTANCE.getSystems()[which]);
			dialogInterface.dismiss();
		});
		builder.setNegativeButton(android.R.string.cancel, DialogHelper::onUnitSystemPickerCancel);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@SuppressLint("CheckResult")
	public final AlertDialog createWaitDialog(Context context, boolean withHint) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.alert_wait_hint, null);
		view.findViewById(R.id.hintTextView).setVisibility(withHint ? View.VISIBLE : View.GONE);
		builder.setView(view);
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(DialogHelper::onWaitDialogShow);
		dialog.setOnCancelListener(DialogHelper::onWaitDialogCancel);
		dialog.setOnDismissListener(DialogHelper::onWaitDialogDismiss);
		return dialog;
	}

	public final void showAbout(Context context) {
		// Formats in the device's default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View dialogLayout = LayoutInflater.from(context).inflate(R.layout.alert_about, null, false);
		((TextView)dialogLayout.findViewById(R.id.authorTextView)).setText(context.getString(R.string.about_by_author, "sample_dev"));
		TextView websiteTextView = dialogLayout.findViewById(R.id.websiteTextView);
		websiteTextView.setMovementMethod(LinkMovementMethod.getInstance());
		websiteTextView.setText(context.getString(R.string.visit_my_website));
		// Text that matches the keyword, compiled as a regular expression, becomes a link.
		// transformWebsiteLink returns the same URL for every match.
		Linkify.addLinks(
				websiteTextView,
				Pattern.compile(context.getString(R.string.visit_my_website_keyword)),
				"https://developer.example/#/print-adjuster",
				null,
				DialogHelper::transformWebsiteLink
		);
		((TextView)dialogLayout.findViewById(R.id.versionTextView)).setText(context.getString(R.string.about_version, "1.8.6", Integer.valueOf(821)));
		// A fixed epoch-millisecond value, shown through sdf.
		Date buildTime = new Date(1721852211798L);
		((TextView)dialogLayout.findViewById(R.id.buildTimeTextView)).setText(context.getString(R.string.about_build_time, sdf.format(buildTime)));
		builder.setView(dialogLayout);
		builder.setPositiveButton(android.R.string.ok, DialogHelper::onAboutOk);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public final void askConfirmation(Context context, int messageId, Function1<? super Boolean, Unit> callback) {
		// A null format makes askConfirmationFormatted use messageId as the message directly.
		askConfirmationFormatted(context, messageId, null, callback);
	}

	public final void askConfirmationFormatted(Context context, int messageId, Object[] format, final Function1<? super Boolean, Unit> callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name);
		if (format == null) {
			builder.setMessage(messageId);
		} else {
			builder.setMessage(context.getString(messageId, format));
		}

		// No passes false and Yes passes true. Closing the dialog any other way invokes nothing.
		builder.setNegativeButton(R.string.no, (dialogInterface, which) -> {
			callback.invoke(false);
			dialogInterface.dismiss();
		});
		builder.setPositiveButton(R.string.yes, (dialogInterface, which) -> {
			callback.invoke(true);
			dialogInterface.dismiss();
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private static final void onEndOfSupportOk(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}

	private static final void onMessageOk(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}

	private static final void onActionDialogOk(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}

	/**
	 * cancel rather than dismiss, so a cancel listener, if one were set, would run.
	 */
	private static final void onChoiceCancel(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	}

	private static final void onUnitSystemPickerCancel(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	}

	private static final void onWaitDialogShow(DialogInterface dialogInterface) {
	}

	private static final void onWaitDialogCancel(DialogInterface dialogInterface) {
	}

	private static final void onWaitDialogDismiss(DialogInterface dialogInterface) {
	}

	/**
	 * Ignores the match and the matched text.
	 */
	private static final String transformWebsiteLink(Matcher matcher, String s) {
		return "https://developer.example/#/print-adjuster";
	}

	private static final void onAboutOk(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}
}
