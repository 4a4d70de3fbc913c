/*
 * Loads a batch of image requests into a page as fitted elements. The launcher submits one
 * UriLoader per request to the resizable-resource executor, then submits a PageLoadTask to the
 * project-history executor. That task waits on every loader future in submission order and turns
 * the outcomes into one LoadResult of added elements, requests that still need user input, and an
 * error count, which goes to the success or error listener.
 */
package lu.zentabex.printresizer.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.element.ElementLoadResult;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.extensions.EntryKt;
import lu.zentabex.printresizer.render.ExecutorHolder;
import lu.zentabex.printresizer.loading.ImageRequest;
import lu.zentabex.printresizer.loading.LoadResult;

public final class PageLoadTask extends AsyncTask<LoadResult> {
    private final PageContext context;
    private final List<Future<UriLoadResult>> futures;

    @SuppressWarnings("unchecked")
    private PageLoadTask(PageContext context, List<? extends Future<UriLoadResult>> futures) {
        this.context = context;
        // The cast only narrows the wildcard so the list can be read as futures of UriLoadResult;
        // the elements are not touched.
        this.futures = (List<Future<UriLoadResult>>) futures;
    }

    @Override
    protected LoadResult compute() throws InterruptedException, ExecutionException {
        List<UriLoadResult> loadResults = new ArrayList<>(futures.size());
        for (Future<UriLoadResult> future : futures) {
            // Blocks until each loader finishes. A loader that threw makes get throw
            // ExecutionException, which ends compute and is not counted in errors.
            loadResults.add(future.get());
        }
        // Requests marked as needing interaction, such as multi-page PDFs that await a page
        // choice, are returned so the caller can ask the user and load them again.
        List<ImageRequest> extraInteractionRequests = loadResults.stream()
                .filter((it) -> it != null && it.getNeedsInteraction())
                .map(UriLoadResult::getLoadable)
                .collect(Collectors.toList());
        List<ResizableElement> added = new ArrayList<>();
        int errors = 0;
        for (UriLoadResult loadResult : loadResults) {
            // A null result counts as an error, and so does a result with no elements that does
            // not need interaction. For example, an image, a multi-page PDF and an unsupported
            // type give one added element, one interaction request and one error.
            if(loadResult == null || loadResult.getResizables() == null) {
                if( loadResult == null || !loadResult.getNeedsInteraction()) {
                    errors++;
                }
                continue;
            }
            for(ElementLoadResult<?> elementLoadResult : loadResult.getResizables()) {
                added.add(toResizable(elementLoadResult));
            }
        }
        return new LoadResult(added, extraInteractionRequests, errors);
    }

    private ResizableElement toResizable(ElementLoadResult<? extends Element> elementResult) {
        // Each loaded element is added to the page entry, fitted to its initial size and using the
        // page's image store.
        return EntryKt.requireEntry(context).addElementFitted(elementResult.getLoaded(), elementResult.getInitialSize(), context.getImageStore(), true);
    }

    public static final Launcher FACTORY = new Launcher();

    public static final class Launcher {
        private Launcher() {}

        public final void load(PageContext context, List<ImageRequest> uriList, kotlin.jvm.functions.Function1<? super LoadResult, kotlin.Unit> successListener, kotlin.jvm.functions.Function1<? super Throwable, kotlin.Unit> errorListener) {
            List<Future<UriLoadResult>> futures = uriList.stream()
                    .map((uri) -> ExecutorHolder.INSTANCE.getResizableResourceExecutor().submit(new UriLoader(uri, context.getAppContext().getContentResolver(), context)))
                    .collect(Collectors.toList());
            PageLoadTask task = new PageLoadTask(context, futures);
            task.setResultListener(successListener);
            task.setErrorListener(errorListener);
            // The collecting task runs on a different executor from the loaders, so its blocking
            // get calls do not hold up the loaders.
            ExecutorHolder.INSTANCE.getProjectHistoryExecutor().submit(task);
        }
    }
}
