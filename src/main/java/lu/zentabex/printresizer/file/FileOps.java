/*
 * Interface for checking whether a file exists and deleting it.
 */
package lu.zentabex.printresizer.file;

import java.io.File;

public interface FileOps {
    boolean exists(File file);
    boolean delete(File file);
}
