/*
 * Keeps a Project across process restarts as one cache file holding an 8-byte header followed by
 * marshalled Parcel bytes. Saving and deleting run on a background executor, while loading runs on
 * the caller's thread. Loading schedules deletion of the file as soon as it is read, so a saved
 * state is consumed once whether or not it proves valid. The header holds a format marker and the
 * SDK level, and a file whose values differ from the current ones is rejected rather than
 * unmarshalled.
 */
package lu.zentabex.printresizer.model;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;

import kotlin.io.FilesKt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import lu.zentabex.printresizer.project.Project;
import lu.zentabex.printresizer.render.ExecutorHolder;

public final class ProjectStateStore {
    public static final ProjectStateStore INSTANCE = new ProjectStateStore();

    private ProjectStateStore(){}

    private final static Logger LOG = LoggerFactory.getLogger(ProjectStateStore.class);

    private final static void deleteStateFile(final Context context){
        if(context == null)
            throw new NullPointerException("context");
        // The same file name is used by writeState and loadState and must stay identical across
        // all three.
        final File stateFile = new File(context.getCacheDir(), "proj.state");
        if(stateFile.exists()){
            LOG.debug("Deleting saved project state");
            stateFile.delete();
        }
    }

    private final static void writeState(final Project project, final Context context) throws IOException {
        if(project == null)
            throw new NullPointerException("project");
        if(context == null)
            throw new NullPointerException("context");

        byte[] data;
        // A pooled Parcel must be recycled; the finally block returns it even if writeToParcel
        // throws, and marshall has already copied the bytes out.
        final Parcel outParcel = Parcel.obtain();
        try{
            outParcel.setDataPosition(0);
            project.writeToParcel(outParcel, 0);
            data = outParcel.marshall();
        }finally {
            outParcel.recycle();
        }

        // Header: state format version followed by the SDK level the parcel was written with
        try(OutputStream out = new FileOutputStream(new File(context.getCacheDir(), "proj.state"))){
            // ByteBuffer is big-endian by default, matching the getInt reads in loadState; each
            // header field takes 4 bytes.
            out.write(ByteBuffer.allocate(4).putInt(0x335).array());
            out.write(ByteBuffer.allocate(4).putInt(Build.VERSION.SDK_INT).array());
            // The parcel bytes follow the 8 header bytes directly; FileOutputStream truncates any
            // earlier file, so no stale tail remains.
            out.write(data);
            out.flush();
        }
    }

    public final void saveStateAsync(final Context context, final Project project){
        if(context == null)
            throw new NullPointerException("context");
        if(project == null)
            throw new NullPointerException("project");
        // The Callable form lets writeState's IOException pass; any failure ends up in the
        // discarded Future and is not reported.
        ExecutorHolder.INSTANCE.getResizableResourceExecutor().submit(() -> {
            writeState(project, context);
            return null;
        });
    }

    public final void deleteStateAsync(final Context context){
        if(context == null)
            throw new NullPointerException("context");
        // Uses the same executor as saving.
        ExecutorHolder.INSTANCE.getResizableResourceExecutor().submit(() -> deleteStateFile(context));
    }

    public final Project loadState(final Context context) throws IOException {
        if(context == null)
            throw new NullPointerException("context");

        final File stateFile = new File(context.getCacheDir(), "proj.state");
        if(stateFile.exists() && stateFile.canRead()){
            byte[] data =  FilesKt.readBytes(stateFile);
            // Deletion is requested before validation, so a rejected file is removed as well.
            deleteStateAsync(context);
            // Fewer than 8 bytes cannot hold the two header ints.
            if(data.length < 8){
                LOG.warn("Saved project state is too small");
                return null;
            }
            LOG.debug("Read {} bytes for parcel", data.length);
            final ByteBuffer wrapper = ByteBuffer.wrap(data);
            int magic = wrapper.getInt();
            int buildVersion = wrapper.getInt();
            // Both values must match exactly; parcel bytes are read back only under the SDK level
            // that wrote them.
            if(magic != 0x335 || buildVersion != Build.VERSION.SDK_INT){
                LOG.warn("Saved project state was made with a different app or OS version");
                return null;
            }
            final Parcel inParcel = Parcel.obtain();

            try{
                // Skips the 8-byte header; unmarshall leaves the position at the end, so it is
                // reset to 0 before reading.
                inParcel.unmarshall(data, 8, data.length - 8);
                inParcel.setDataPosition(0);
                // Exceptions from the creator propagate to the caller, and the parcel is still
                // recycled.
                return Project.CREATOR.createFromParcel(inParcel);
            }finally {
                inParcel.recycle();
            }
        }
        // Null means no readable saved state exists.
        return null;
    }

}
