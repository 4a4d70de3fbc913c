/*
 * Applies an image filter to the content of a resizable element in the background and returns the
 * filtered Element to the result listener. FilterFlag events carrying the filter bracket the work.
 * The false event is posted in finally, so it is sent even when applyFilter throws.
 */
package lu.zentabex.printresizer.tasks;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import java.io.FileNotFoundException;

import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.events.FilterFlag;
import lu.zentabex.printresizer.filter.ImageFilter;

public final class FilterTask extends AsyncTask<Element> {

    private final ResizableElement resizable;
    private final ImageFilter imageFilter;
    private final ImageStore context;

    public FilterTask(@NotNull ResizableElement resizable, @NotNull ImageFilter imageFilter, @NotNull ImageStore context) {
        super();
        this.resizable = resizable;
        this.imageFilter = imageFilter;
        this.context = context;
    }

    @Override
    protected Element compute() throws FileNotFoundException {
        EventBus.getDefault().post(new FilterFlag(true, this.imageFilter));
        try {
            // A FileNotFoundException from applyFilter reaches the error listener through
            // AsyncTask.run.
            return resizable.getContent().applyFilter(this.imageFilter, this.context);
        } finally {
            EventBus.getDefault().post(new FilterFlag(false, this.imageFilter));
        }
    }
}
