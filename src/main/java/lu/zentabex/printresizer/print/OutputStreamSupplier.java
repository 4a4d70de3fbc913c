/*
 * Supplies a new FileOutputStream on the wrapped file descriptor each time it is invoked, as a
 * no-argument Kotlin function; PrintAdapter hands it to PrintJob as the write destination.
 */
package lu.zentabex.printresizer.print;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class OutputStreamSupplier extends Lambda<OutputStream> implements Function0<OutputStream> {
	final FileDescriptor descriptor;

	OutputStreamSupplier(FileDescriptor descriptor) {
		super(0);
		this.descriptor = descriptor;
	}

	@Override
	public final OutputStream invoke() {
		return new FileOutputStream(this.descriptor);
	}
}
