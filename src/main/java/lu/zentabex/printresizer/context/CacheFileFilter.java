/*
 * Kotlin-callable File predicate for cache cleaning. It accepts a file only when a project id was
 * given and the file either is the project directory itself or has a canonical path under
 * permittedPrefix. AndroidAppContext builds it in keepProjectInCache.
 */
package lu.zentabex.printresizer.context;

import java.io.File;
import java.io.IOException;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import lu.zentabex.printresizer.model.TypedUuid;

final class CacheFileFilter extends Lambda<Boolean> implements Function1<File, Boolean> {
    final TypedUuid projectId;
    final File projectFile;
    final String permittedPrefix;

    @Override
    public final Boolean invoke(File file) {
        try {
            // Canonical form resolves links and dots, so projects/id/../other is not accepted.
            return projectId != null && (file.equals(projectFile) || file.getCanonicalPath().startsWith(permittedPrefix));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    CacheFileFilter(TypedUuid projectId, File projectFile, String permittedPrefix) {
        // Lambda arity 1 matches Function1.
        super(1);
        this.projectId = projectId;
        this.projectFile = projectFile;
        this.permittedPrefix = permittedPrefix;
    }

    // Rethrows a checked exception without declaring it, as Function1.invoke declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
