/*
 * Implements FileOps by calling java.io.File directly.
 */
package lu.zentabex.printresizer.file;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

final public class DefaultFileOps implements FileOps {
    @Override
    public boolean exists(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        return file.exists();
    }

    @Override
    public boolean delete(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        // Returns false instead of throwing when the file is missing or cannot be removed,
        // including a non-empty directory.
        return file.delete();
    }
}
