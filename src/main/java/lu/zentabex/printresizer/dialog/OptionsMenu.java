/*
 * Builds the option list for a selected ResizableElement and shows it in an AlertDialog.
 * addOptions appends entries in a fixed order: it probes the element for filter, rotation and flip
 * support, and then lets the element add its own entries. showOptions turns a tapped row into
 * either the filter picker or an ElementDropListener action, and puts Cancel and Remove buttons
 * beside the list.
 */
package lu.zentabex.printresizer.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.adapter.IconWithTextAdapter;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.layout.Orientation;
import lu.zentabex.printresizer.listeners.ElementDropListener;
import lu.zentabex.printresizer.context.PageElement;

/**
 * The only field is INSTANCE, so this single shared object carries no per-call state.
 */
public final class OptionsMenu {

    public static final OptionsMenu INSTANCE = new OptionsMenu();

    private OptionsMenu() {
        // Nothing to do
    }

    /**
     * Tests flip support by calling flip with HORIZONTAL and a null second argument and returning
     * its flag. An IOException is rethrown wrapped in a RuntimeException.
     */
    private boolean canFlip(ResizableElement resizable) {
        try {
            return resizable.flip(Orientation.HORIZONTAL, null);
        } catch (IOException e) {
            throw new RuntimeException("Testing for flipping ability has unexpectedly thrown an exception", e);
        }
    }

    /**
     * Tests rotation support the same way, with an angle of 0 and a null second argument.
     */
    private boolean canRotate(ResizableElement resizable) {
        try {
            return resizable.rotate(0, null);
        } catch (IOException e) {
            throw new RuntimeException("Testing for rotation ability has unexpectedly thrown an exception", e);
        }
    }

    /**
     * Entries are appended to options, which may already hold entries. Order matters because
     * showOptions maps a tapped row index back to its entry through the adapter. Lock and unlock
     * are mutually exclusive, chosen from the element's locked state.
     */
    public final void addOptions(ResizableElement resizable, PageElement resizableContext, List<IconWithTextAdapter.Entry> options) {
        Intrinsics.checkNotNullParameter(resizable, "resizable");
        Intrinsics.checkNotNullParameter(resizableContext, "resizableContext");
        Intrinsics.checkNotNullParameter(options, "options");
        if(resizable.getState().isLocked()) {
            options.add(new IconWithTextAdapter.Entry(R.id.item_unlock, R.drawable.ic_lock_open, R.string.unlock));
        } else {
            options.add(new IconWithTextAdapter.Entry(R.id.item_lock, R.drawable.ic_lock, R.string.lock));
        }
        options.add(new IconWithTextAdapter.Entry(R.id.item_duplicate, R.drawable.ic_copy, R.string.duplicate));
        try {
            // applyFilter with a null filter serves as the support test. A non-null result adds
            // the entry, and an IOException leaves it out instead of failing the whole menu.
            if (resizable.getContent().applyFilter(null, resizableContext.getImageStore()) != null) {
                options.add(new IconWithTextAdapter.Entry(R.id.item_apply_filter, R.drawable.ic_menu_filter, R.string.filter));
            }
        } catch (IOException e) {
            // The filter option is simply not offered
        }

        options.addAll(
                CollectionsKt.listOf(
                new IconWithTextAdapter.Entry(R.id.item_move_element, R.drawable.ic_open_with, R.string.move_element),
                new IconWithTextAdapter.Entry(R.id.item_to_foreground, R.drawable.ic_bring_forward, R.string.to_foreground),
                new IconWithTextAdapter.Entry(R.id.item_to_background, R.drawable.ic_send_backward, R.string.to_background)
        ));

        if(this.canRotate(resizable)) {
            options.addAll(CollectionsKt.listOf(
                    new IconWithTextAdapter.Entry(R.id.item_rotate_left, R.drawable.ic_rotate_left, R.string.rotate_left),
                    new IconWithTextAdapter.Entry(R.id.item_rotate_right, R.drawable.ic_rotate_right, R.string.rotate_right),
                    new IconWithTextAdapter.Entry(R.id.item_rotate_180, R.drawable.ic_rotate_180, R.string.rotate_180)
            ));
        }
        if(this.canFlip(resizable)) {
            options.addAll(CollectionsKt.listOf(
                    new IconWithTextAdapter.Entry(R.id.item_flip_horizontal, R.drawable.ic_flip_horizontal, R.string.flip_horizontal),
                    new IconWithTextAdapter.Entry(R.id.item_flip_vertical, R.drawable.ic_flip_vertical, R.string.flip_vertical)
            ));
        }

        if(resizable.canResizeManually()) {
            options.add(new IconWithTextAdapter.Entry(R.id.item_manual_resize, R.drawable.ic_image_select_size_large, R.string.modify_size));
        }

        if(resizable.canHaveBackgroundColor()) {
            options.add(new IconWithTextAdapter.Entry(R.id.item_pdf_background_color, R.drawable.ic_color_lens, R.string.background_color));
        }

        // Entries specific to the element always come after the common ones.
        resizable.collectEntries(options);
    }

    /**
     * resizableContext goes to addOptions as a PageElement and later to the listener and the
     * filter picker.
     */
    public final void showOptions(Context context, PageElement.ResizableHost resizableContext, ResizableElement resizable, ElementDropListener listener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(resizableContext, "resizableContext");
        Intrinsics.checkNotNullParameter(resizable, "resizable");
        Intrinsics.checkNotNullParameter(listener, "listener");

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.options);

        final List<IconWithTextAdapter.Entry> options = new ArrayList<>();
        this.addOptions(resizable, resizableContext, options);

        IconWithTextAdapter adapter = new IconWithTextAdapter(context, options);
        // which is the row index, resolved through the adapter to an entry built above. Only the
        // filter entry is handled here, and every other id goes to the listener.
        builder.setAdapter(adapter, (di, which) -> {
            Intrinsics.checkNotNullParameter(adapter, "$adapter");
            Intrinsics.checkNotNullParameter(context, "$context");
            Intrinsics.checkNotNullParameter(resizableContext, "$resizableContext");
            Intrinsics.checkNotNullParameter(resizable, "$resizable");
            Intrinsics.checkNotNullParameter(listener, "$listener");

            IconWithTextAdapter.Entry entry = adapter.getEntry(which);
            if(entry.getId() == R.id.item_apply_filter) {
                FilterDialogs.INSTANCE.showFilterPicker(context, resizableContext, resizable, listener);
            } else {
                listener.onElementAction(resizable, resizableContext, entry.getId());
            }
        });
        // Cancel only closes the dialog and sends no action.
        builder.setNegativeButton(android.R.string.cancel, (di, which) -> di.cancel());
        // Remove is a dialog button, not a list entry. It sends item_remove through the same
        // listener path and then dismisses.
        builder.setNeutralButton(R.string.remove, (di, which) -> {
            Intrinsics.checkNotNullParameter(listener, "$listener");
            Intrinsics.checkNotNullParameter(resizable, "$resizable");
            Intrinsics.checkNotNullParameter(resizableContext, "$resizableContext");

            listener.onElementAction(resizable, resizableContext, R.id.item_remove);
            di.dismiss();
        });
        builder.create().show();
    }

}
