/*
 * Builds the executor behind ExecutorHolder's project-history getter: one worker thread, so tasks
 * given to it run one at a time in the order they were submitted.
 */
package lu.zentabex.printresizer.render;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HistoryExecutorInit extends Lambda<ExecutorService> implements Function0<ExecutorService> {

    public static final HistoryExecutorInit INSTANCE = new HistoryExecutorInit();

    @Override
    public final ExecutorService invoke() {
        return Executors.newSingleThreadExecutor();
    }

    HistoryExecutorInit() {
        super(0);
    }

}
