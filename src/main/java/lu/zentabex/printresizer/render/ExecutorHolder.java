/*
 * Hands out three shared executors, each built by its init object on the first call to its getter
 * and reused afterwards. Kotlin's lazy in its default synchronized mode makes concurrent first
 * calls build only one executor per field.
 */
package lu.zentabex.printresizer.render;

import java.util.concurrent.ExecutorService;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ExecutorHolder {

    /**
     * Single shared holder; the executors sit in static fields, so every caller gets the same
     * ones.
     */
    public static final ExecutorHolder INSTANCE = new ExecutorHolder();

    private static final Lazy<ExecutorService> PRINT_EXECUTOR = LazyKt.lazy(PrintExecutorInit.INSTANCE);
    private static final Lazy<ExecutorService> PROJECT_HISTORY_EXECUTOR = LazyKt.lazy(HistoryExecutorInit.INSTANCE);
    private static final Lazy<ExecutorService> RESIZABLE_RESOURCE_EXECUTOR = LazyKt.lazy(ResourceExecutorInit.INSTANCE);

    private ExecutorHolder() {
    }

    public final ExecutorService getPrintExecutor() {
        return PRINT_EXECUTOR.getValue();
    }

    public final ExecutorService getProjectHistoryExecutor() {
        return PROJECT_HISTORY_EXECUTOR.getValue();
    }

    public final ExecutorService getResizableResourceExecutor() {
        return RESIZABLE_RESOURCE_EXECUTOR.getValue();
    }

}
