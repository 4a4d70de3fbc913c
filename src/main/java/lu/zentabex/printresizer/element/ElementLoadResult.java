/*
 * Immutable holder that pairs an Element with an optional FloatSize and compares, hashes and
 * prints them by value.
 */
package lu.zentabex.printresizer.element;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

import lu.zentabex.printresizer.model.FloatSize;

import org.jetbrains.annotations.NotNull;

final public class ElementLoadResult<T extends Element> {

	private final T loaded;
	/**
	 * Null when no size is given, and equals and hashCode both handle that case.
	 */
	private final FloatSize initialSize;

	public ElementLoadResult(@NonNull T loaded, @Nullable FloatSize initialSize) {
		Intrinsics.checkNotNullParameter(loaded, "loaded");
		this.loaded = loaded;
		this.initialSize = initialSize;
	}

	public @Nullable FloatSize getInitialSize() {
		return initialSize;
	}

	public @NonNull T getLoaded() {
		return loaded;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ElementLoadResult)) return false;
		ElementLoadResult<?> that = (ElementLoadResult<?>) o;
		// Intrinsics.areEqual is null-safe and otherwise uses equals, so two results with equal
		// elements and null sizes are equal.
		if (!Intrinsics.areEqual(loaded, that.loaded)) return false;
		if (!Intrinsics.areEqual(initialSize, that.initialSize)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = loaded.hashCode();
		// A null size adds 0, so the hash becomes 31 times the element's hash; for example, an
		// element hash of 7 with no size gives 217.
		result = 31 * result + (initialSize == null ? 0 : initialSize.hashCode());
		return result;
	}

	@NotNull
	@Override
	public String toString() {
		return "ElementLoadResult(loaded=" + loaded + ", initialSize=" + initialSize + ')';
	}
}
