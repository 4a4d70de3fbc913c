/*
 * Shows a fragment's content as an AlertDialog that holds a custom view. Android calls
 * onCreateDialog, which takes the builder from createDialogBuilder and calls create() on it. That
 * builder already carries the view the subclass returns from createDialogView. Subclasses may
 * override createDialogBuilder to add to the builder, calling super to keep the view.
 */
package lu.zentabex.printresizer.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

public abstract class BaseAlertDialogFragment extends DialogFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return createDialogBuilder(savedInstanceState).create();
    }

    @NonNull
    public AlertDialog.Builder createDialogBuilder(@Nullable Bundle savedInstanceState) {
        // getContext() is null while the fragment is detached, and requireNonNull then throws
        // NullPointerException, so this must run while attached.
        final Context context = getContext();
        Objects.requireNonNull(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        return new AlertDialog.Builder(context).setView(createDialogView(inflater, savedInstanceState));
    }

    @NonNull
    public abstract View createDialogView(@NonNull LayoutInflater inflater, @Nullable Bundle savedInstanceState);

}
