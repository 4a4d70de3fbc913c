package lu.zentabex.printresizer.file;

import e.s.b.g;

import java.io.File;

/**
 * Plain java.io.File implementation. delete reports failure by returning false, not by throwing.
 */
final public class DefaultFileOps implements FileOps {
    @Override
    public boolean exists(File file) {
        g.f(file, "file");
        return file.exists();
    }

    @Override
    public boolean delete(File file) {
        g.f(file, "file");
        return file.delete();
    }
}
