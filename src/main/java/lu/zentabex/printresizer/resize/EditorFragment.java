/*
 * Runs the editor's background operations as tasks started with executeIo or through PageLoadTask:
 * loading picked images, saving the project back for undo, rotating, flipping, replacing a cropped
 * image and toggling a setting. The fragment is retained across activity recreation. The task
 * callbacks capture it, so they keep updating the same counter and report to whichever activity
 * attached last. If loaded images need user interaction while no activity is attached, they are
 * parked in pendingPicks. They are delivered on the next onAttach, along with a busy signal if
 * tasks are still pending.
 */
package lu.zentabex.printresizer.resize;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.exceptions.ErrorCodeException;
import lu.zentabex.printresizer.layout.Orientation;
import lu.zentabex.printresizer.listeners.ElementListListener;
import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.context.PageElement;
import lu.zentabex.printresizer.settings.PreferenceSettings;
import lu.zentabex.printresizer.tasks.ApplyResizeTask;
import lu.zentabex.printresizer.tasks.AsyncTask;
import lu.zentabex.printresizer.tasks.ResizeFromUriTask.ImageUriTask;
import lu.zentabex.printresizer.tasks.PageLoadTask;
import lu.zentabex.printresizer.tasks.ResizeTask;
import lu.zentabex.printresizer.tasks.SaveProjectTask;
import lu.zentabex.printresizer.tasks.ToggleSettingTask;
import lu.zentabex.printresizer.loading.ImageRequest;
import lu.zentabex.printresizer.loading.LoadResult;

/**
 * Starts editing tasks and reports their outcome to the host activity when it implements
 * ElementListListener. Every started task raises pendingOperations once. Its result or error
 * listener lowers it once, then passes the new count to onOperationFinished.
 */
public final class EditorFragment extends Fragment {

    private static final Logger LOG = LoggerFactory.getLogger(EditorFragment.class);

    /**
     * Null while detached or when the host activity does not implement ElementListListener. Each
     * callback copies it to a local and skips notification when it is null, but still updates the
     * counter.
     */
    private ElementListListener listener;
    /**
     * Holds at most one batch: a second batch arriving while detached replaces the first.
     */
    private PickedImages pendingPicks;
    /**
     * Read in onAttach to restore the busy state. For example, if two tasks are running when the
     * activity is recreated, it stays at 2, so the new activity gets setBusy(true).
     */
    private int pendingOperations = 0;

    public EditorFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it pendingOperations and pendingPicks, when the activity
        // is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the interface leaves listener null and pendingPicks
        // in place.
        if(activity instanceof ElementListListener) {
            ElementListListener elementListener = (ElementListListener)activity;
            this.listener = elementListener;
            PickedImages pendingPicks = this.pendingPicks;
            // Cleared before dispatch so that a batch is delivered only once.
            this.pendingPicks = null;
            // An empty batch is dropped without a call.
            if(pendingPicks != null && !pendingPicks.getUris().isEmpty()) {
                //Flush pending picks
                java.util.List<ImageRequest> arr = new ArrayList<>(pendingPicks.getUris());
                elementListener.onInteractionRequired(arr, pendingPicks.getPageContext());
            }
            if(pendingOperations > 0) {
                elementListener.setBusy(true);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, callbacks still lower the counter but notify nobody until onAttach sets a
        // new listener.
        listener = null;
    }

    /**
     * Loads the requested images into the page. On success the callback receives the number of
     * failed requests. On failure the callback is not invoked, and only the listener hears of the
     * error, as an ErrorCodeException with img_load_error.
     */
    public void loadPictures(PageContext pageContext, java.util.List<ImageRequest> uris, Function1<? super Integer, Unit> callback) {
        Intrinsics.checkNotNullParameter(pageContext, "pageContext");
        Intrinsics.checkNotNullParameter(uris, "uris");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Raised before the task starts and lowered in each of the result and error functions
        // below.
        pendingOperations++;
        {
            ElementListListener listener = this.listener;
            if(listener != null) listener.setBusy(true);
        }
        PageLoadTask.FACTORY.load(pageContext, uris, new Function1<LoadResult, Unit>() {
            @Override
            public Unit invoke(LoadResult res) {
                Intrinsics.checkNotNullParameter(res, "result");
                // Lowered before onOperationFinished, so the count passed already excludes this task.
                pendingOperations--;
                {
                    ElementListListener listener = EditorFragment.this.listener;
                    // On every success path the third argument is true; on every error path it is
                    // false and the fourth carries the error. The second argument is true only on
                    // successful undo, toggle and crop updates.
                    if(listener != null) listener.onOperationFinished(pendingOperations, false, true, null);
                }
                // The callback gets the failed count whether or not a listener is attached.
                callback.invoke(res.getErrorCount());
                // Requests that need interaction go to the listener now, or into pendingPicks for
                // the next onAttach if no listener is attached.
                if(!res.getInteractionRequired().isEmpty()) {
                    ElementListListener listener = EditorFragment.this.listener;
                    if(listener != null) {
                        listener.onInteractionRequired(res.getInteractionRequired(), pageContext);
                    }else {
                        //store it to apply it later when attached again to listener
                        java.util.List<ImageRequest> arr = new ArrayList<>(res.getInteractionRequired());
                        // Stores a copy rather than the result's own list.
                        pendingPicks = new PickedImages(arr, pageContext);
                    }
                }
                return Unit.INSTANCE;
            }
        }, new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable throwable) {
                Intrinsics.checkNotNullParameter(throwable, "error");
                LOG.error("An error occurred while loading the picked picture(s)", throwable);
                pendingOperations--;
                {
                    ElementListListener listener = EditorFragment.this.listener;
                    // Load failures are wrapped with a load-specific message resource, while the
                    // other operations use generic_action_error.
                    if(listener != null)listener.onOperationFinished(pendingOperations, false, false, new ErrorCodeException(throwable, R.string.img_load_error));
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Writes the store's current project back through SaveProjectTask.
     */
    public void undo(ImageStore projectContext) {
        Intrinsics.checkNotNullParameter(projectContext, "projectContext");
        pendingOperations++;
        {
            ElementListListener listener = this.listener;
            if (listener != null) listener.setBusy(true);
        }

        AsyncTask<Void> undoTask = new SaveProjectTask(projectContext.getProject(), projectContext);
        undoTask.setResultListener(new Function1<Void, Unit>() {
            @Override
            public Unit invoke(Void t) {
                pendingOperations--;
                {
                    ElementListListener listener = EditorFragment.this.listener;
                    if (listener != null) listener.onOperationFinished(pendingOperations, true, true, null);
                }
                return Unit.INSTANCE;
            }
        });
        undoTask.setErrorListener(new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable throwable) {
                Intrinsics.checkNotNullParameter(throwable, "error");
                LOG.warn("An error occurred while undoing", throwable);
                pendingOperations--;
                {
                    ElementListListener listener = EditorFragment.this.listener;
                    if(listener != null)listener.onOperationFinished(pendingOperations, false, false, new ErrorCodeException(throwable, R.string.generic_action_error));
                }
                return Unit.INSTANCE;
            }
        });
        // Started only after both listeners are registered, so they are in place before the task
        // runs.
        undoTask.executeIo();
    }

    /**
     * Rotates the element by degrees in an ApplyResizeTask, which also gets a fresh PageElement
     * built from the page context and element.
     */
    public void rotate(PageContext pageContext, ResizableElement resizable, final int degrees) {
        Intrinsics.checkNotNullParameter(pageContext, "pageContext");
        Intrinsics.checkNotNullParameter(resizable, "resizable");
        pendingOperations++;
        {
            ElementListListener listener = this.listener;
            if(listener != null)listener.setBusy(true);
        }
        // The PageElement is created when the task is built, before executeIo.
        final AsyncTask<Void> rotateTask = new ApplyResizeTask(resizable, degrees, PageElement.FACTORY.createElement(pageContext, resizable));
        rotateTask.setResultListener(new Function1<Void, Unit>() {
            @Override
            public Unit invoke(Void t) {
                pendingOperations--;
                {
                    ElementListListener listener = EditorFragment.this.listener;
                    if(listener != null) listener.onOperationFinished(pendingOperations, false, true, null);
                }
                return Unit.INSTANCE;
            }
        });
        rotateTask.setErrorListener(new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable throwable) {
                Intrinsics.checkNotNullParameter(throwable, "error");
                // SLF4J fills the placeholder with degrees and logs the trailing throwable with
                // its stack trace.
                LOG.error("Rotating resizable by {} degrees failed", degrees, throwable);
                pendingOperations--;
                {
                    ElementListListener listener = EditorFragment.this.listener;
                    if(listener != null) listener.onOperationFinished(pendingOperations, false, false, new ErrorCodeException(throwable, R.string.generic_action_error));
                }
                return Unit.INSTANCE;
            }
        });
        rotateTask.executeIo();
    }

    /**
     * Runs ToggleSettingTask on the store and settings. The Boolean the task returns is not used
     * here.
     */
    public void toggleBoundariesLock(ImageStore projectContext, PreferenceSettings settings) {
        Intrinsics.checkNotNullParameter(projectContext, "projectContext");
        Intrinsics.checkNotNullParameter(settings, "settings");
        pendingOperations++;
        {
            ElementListListener listener = this.listener;
            // Unlike the other operations, this passes false, so no busy state is shown at the
            // start. The counter still rises, and a reattach during the task still calls
            // setBusy(true).
            if(listener != null) listener.setBusy(false);
        }
        final AsyncTask<Boolean> task = new ToggleSettingTask(projectContext, settings);
        task.setResultListener(new Function1<Boolean,Unit>() {
            @Override
            public Unit invoke(Boolean lock) {
                pendingOperations--;
                {
                    ElementListListener listener = EditorFragment.this.listener;
                    if(listener != null) listener.onOperationFinished(pendingOperations, true, true, null);
                }
                return Unit.INSTANCE;
            }
        });
        task.setErrorListener(new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable throwable) {
                Intrinsics.checkNotNullParameter(throwable, "error");
                LOG.warn("An error occurred while toggling boundaries lock", throwable);
                pendingOperations--;
                {
                    ElementListListener listener = EditorFragment.this.listener;
                    if(listener != null) listener.onOperationFinished(pendingOperations, false, false, new ErrorCodeException(throwable, R.string.generic_action_error));
                }
                return Unit.INSTANCE;
            }
        });
        task.executeIo();
    }

    /**
     * Replaces the element's image with the one at uri through an ImageUriTask.
     */
    public void updateCroppedImage(PageContext pageContext, ResizableElement resizable, Uri uri) {
        Intrinsics.checkNotNullParameter(pageContext, "pageContext");
        Intrinsics.checkNotNullParameter(resizable, "resizable");
        Intrinsics.checkNotNullParameter(uri, "uri");
        pendingOperations++;
        {
            ElementListListener listener = this.listener;
            if(listener != null)listener.setBusy(true);
        }
        // The paper comes from the page's image store project at the time the task is created.
        AsyncTask<Void> imageUpdate = new ImageUriTask(resizable, uri, pageContext.getImageStore().getProject().getPaper(), PageElement.FACTORY.createElement(pageContext, resizable));
        imageUpdate.setResultListener(new Function1<Void, Unit>() {
            @Override
            public Unit invoke(Void t) {
                pendingOperations--;
                {
                    ElementListListener listener = EditorFragment.this.listener;
                    if(listener != null)listener.onOperationFinished(pendingOperations, true, true, null);
                }
                return Unit.INSTANCE;
            }
        });
        imageUpdate.setErrorListener(new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable throwable) {
                Intrinsics.checkNotNullParameter(throwable, "error");
                LOG.error("An error occurred while updating cropped image", throwable);
                pendingOperations--;
                {
                    ElementListListener listener = EditorFragment.this.listener;
                    if(listener != null)listener.onOperationFinished(pendingOperations, false, false, new ErrorCodeException(throwable, R.string.generic_action_error));
                }
                return Unit.INSTANCE;
            }
        });
        imageUpdate.executeIo();
    }

    /**
     * Flips the element along the given axis in a ResizeTask, again with a fresh PageElement for
     * the page.
     */
    public void flip(PageContext pageContext, ResizableElement resizable, final Orientation axis) {
        Intrinsics.checkNotNullParameter(pageContext, "pageContext");
        Intrinsics.checkNotNullParameter(resizable, "resizable");
        Intrinsics.checkNotNullParameter(axis, "axis");
        pendingOperations++;
        {
            ElementListListener listener = this.listener;
            if(listener != null)listener.setBusy(true);
        }
        AsyncTask<Unit> flipTask = new ResizeTask(resizable, axis, PageElement.FACTORY.createElement(pageContext, resizable));
        flipTask.setResultListener(new Function1<Unit, Unit>() {
            @Override
            public Unit invoke(Unit t) {
                // The task's Unit result must be non-null; this check runs before the counter
                // changes.
                Intrinsics.checkNotNullParameter(t, "it");
                pendingOperations--;
                {
                    ElementListListener listener = EditorFragment.this.listener;
                    if(listener != null)listener.onOperationFinished(pendingOperations, false, true, null);
                }
                return Unit.INSTANCE;
            }
        });
        flipTask.setErrorListener(new Function1<Throwable, Unit>() {
            @Override
            public Unit invoke(Throwable throwable) {
                Intrinsics.checkNotNullParameter(throwable, "error");
                // The message gets axis as its single placeholder value, and the throwable is
                // logged as the exception.
                LOG.error("Flip resizable on axis {} degrees failed", axis, throwable);
                pendingOperations--;
                {
                    ElementListListener listener = EditorFragment.this.listener;
                    if(listener != null)listener.onOperationFinished(pendingOperations, false, false, new ErrorCodeException(throwable, R.string.generic_action_error));
                }
                return Unit.INSTANCE;
            }
        });
        flipTask.executeIo();
    }
}
