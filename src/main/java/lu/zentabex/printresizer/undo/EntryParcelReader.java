/*
 * Reads the entry list of an UndoableAction from a Parcel in the layout that
 * UndoableAction.writeToParcel writes. That layout is an int count, then for each entry a byte,
 * the page id, the resizable id and a nullable ResizableState. The read order must match the write
 * order exactly, or every later field is misread.
 */
package lu.zentabex.printresizer.undo;

import android.os.Parcel;

import androidx.annotation.NonNull;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

import lu.zentabex.printresizer.element.ResizableState;
import lu.zentabex.printresizer.model.TypedUuid;

public final class EntryParcelReader {

	private static final UndoableAction.Entry readEntry(@NonNull Parcel in) {
		// The page id is read before the resizable id, matching both the write order and the Entry
		// constructor's argument order.
		return new UndoableAction.Entry(
				in.readByte(),
				TypedUuid.FACTORY.fromParcel(in),
				TypedUuid.FACTORY.fromParcel(in),
				in.readParcelable(ResizableState.class.getClassLoader())
		);
	}

	private static final List<UndoableAction.Entry> readEntryList(Parcel in) {
		final int n = in.readInt();
		switch(n) {
			// Counts 0 and 1 get fixed lists, and larger counts get an ArrayList sized to n. A
			// negative count reaches the default branch, where new ArrayList throws
			// IllegalArgumentException.
			case 0: return CollectionsKt.emptyList();
			case 1: return CollectionsKt.listOf(readEntry(in));
			default: {
				final ArrayList<UndoableAction.Entry> list = new ArrayList<>(n);
				{
					int i = 0;
					if (i < n) {
						do {
							list.add(readEntry(in));
						} while (++i < n);
					}
				}
				return list;
			}
		}
	}

	public static final List<UndoableAction.Entry> readEntries(Parcel in) {
		return readEntryList(in);
	}
}
