/*
 * Mutable box around a single long value that can be read and replaced in place.
 */
package lu.zentabex.printresizer.project;

public final class LongHolder {

	private long value;

	public LongHolder(long value) {
		this.value = value;
	}

	public final long getValue() {
		return this.value;
	}

	public final void setValue(long value) {
		this.value = value;
	}

}
