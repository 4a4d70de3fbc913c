/*
 * Builds the executor behind ExecutorHolder's print getter: one worker thread, so print tasks
 * given to it run one at a time in the order they were submitted.
 */
package lu.zentabex.printresizer.render;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PrintExecutorInit extends Lambda<ExecutorService> implements Function0<ExecutorService> {

    public static final PrintExecutorInit INSTANCE = new PrintExecutorInit();

    @Override
    public final ExecutorService invoke() {
        return Executors.newSingleThreadExecutor();
    }

    PrintExecutorInit() {
        super(0);
    }

}
