/*
 * Builds the executor behind ExecutorHolder's resizable-resource getter: a fixed pool with one
 * thread per processor the runtime reports when it is first created, so several tasks can run in
 * parallel.
 */
package lu.zentabex.printresizer.render;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ResourceExecutorInit extends Lambda<ExecutorService> implements Function0<ExecutorService> {

    public static final ResourceExecutorInit INSTANCE = new ResourceExecutorInit();

    @Override
    public final ExecutorService invoke() {
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    ResourceExecutorInit() {
        super(0);
    }

}
