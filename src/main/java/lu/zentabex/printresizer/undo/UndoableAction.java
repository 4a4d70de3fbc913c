/*
 * Undo record made of a FormatArguments description and a list of entries. Each entry names a page
 * and a resizable item on it, and holds a byte action code and an optional saved ResizableState.
 * writeToParcel writes the description, the entry count and each entry's fields, and the Parcel
 * constructor reads them back in the same order through EntryParcelReader. containsResource
 * reports whether any saved state's content refers to a given resource id.
 */
package lu.zentabex.printresizer.undo;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import lu.zentabex.printresizer.arguments.FormatArguments;
import lu.zentabex.printresizer.element.ResizableState;
import lu.zentabex.printresizer.model.TypedUuid;

import org.jetbrains.annotations.NotNull;

final public class UndoableAction implements Parcelable {

	/**
	 * One change within an action; what is a raw byte code that is stored as given.
	 */
	final public static class Entry {
		
		private final byte what;
		private final TypedUuid pageId;
		private final TypedUuid resizableId;
		/**
		 * Null when the entry carries no saved state, and containsResource skips such entries.
		 */
		private final ResizableState state;

		public Entry(byte what, @NotNull TypedUuid pageId, @NotNull TypedUuid resizableId, @Nullable ResizableState state) {
			this.what = what;
			this.pageId = pageId;
			this.resizableId = resizableId;
			this.state = state;

			// Checks each id against the kind it must carry: RESIZABLE for resizableId and PAGE
			// for pageId.
			resizableId.requireType(TypedUuid.ObjectType.RESIZABLE);
			pageId.requireType(TypedUuid.ObjectType.PAGE);
		}

		public @NotNull TypedUuid getPageId() {
			return pageId;
		}
		
		public @NotNull TypedUuid getResizableId() {
			return resizableId;
		}
		
		public @Nullable ResizableState getState() {
			return state;
		}

		public byte getWhat() {
			return what;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Entry)) return false;
			Entry entry = (Entry) o;
			if (what != entry.what) return false;
			if (!Intrinsics.areEqual(pageId, entry.pageId)) return false;
			if (!Intrinsics.areEqual(resizableId, entry.resizableId)) return false;
			if (!Intrinsics.areEqual(state, entry.state)) return false;
			return true;
		}

		@Override
		public int hashCode() {
			// The byte widens with its sign, so a what of -1 starts the hash at -1; with a what of
			// 2, the result after the next line is 62 plus the pageId hash.
			int result = what;
			result = 31 * result + pageId.hashCode();
			result = 31 * result + resizableId.hashCode();
			result = 31 * result + (state == null ? 0 : state.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "Entry(what=" + what + ", pageId=" + pageId + ", resizableId=" + resizableId + ", state=" + state + ')';
		}
	}
	
	public static final Creator<UndoableAction> CREATOR = new Creator<UndoableAction>() {
		@Override
		public UndoableAction createFromParcel(Parcel in) {
			// Delegates to the Parcel constructor, which reads in the order that writeToParcel
			// writes.
			return new UndoableAction(in);
		}

		@Override
		public UndoableAction[] newArray(int size) {
			return new UndoableAction[size];
		}
	};
	private final FormatArguments description;
	private final List<Entry> entries;

	public UndoableAction(@NonNull FormatArguments description, @NonNull List<Entry> entries) {
		Intrinsics.checkNotNullParameter(description, "description");
		Intrinsics.checkNotNullParameter(entries, "entries");
		this.description = description;
		this.entries = entries;
	}

	public UndoableAction(byte what, @NonNull FormatArguments description, @NotNull TypedUuid pageId, @NotNull TypedUuid resizableId, @Nullable ResizableState state) {
		// Single-change form that wraps one Entry in a one-element list.
		this(description, CollectionsKt.listOf(new Entry(what, pageId, resizableId, state)));
	}

	public @NonNull List<Entry> getEntries() {
		return entries;
	}

	public boolean containsResource(@NotNull TypedUuid resourceId) {
		Intrinsics.checkNotNullParameter(resourceId, "resourceId");
		if(!entries.isEmpty()) {
			for(Entry entry : entries) {
				// Returns true at the first entry whose non-null state has content referring to
				// resourceId, and entries without a state never match.
				if(entry.getState() != null && entry.getState().getContent().hasResource(resourceId)) {
					return true;
				}
			}
		}
		return false;
	}

	public UndoableAction(Parcel in) {
		// The description is read first and the entries second, mirroring writeToParcel; changing
		// either side alone breaks parcels.
		this(in.readParcelable(FormatArguments.class.getClassLoader()),
				EntryParcelReader.readEntries(in)
		);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Intrinsics.checkNotNullParameter(dest, "parcel");
		dest.writeParcelable(description, flags);
		dest.writeInt(entries.size());
		for (Entry entry : entries) {
			dest.writeByte(entry.getWhat());
			entry.getPageId().writeFields(dest);
			entry.getResizableId().writeFields(dest);
			// A null state is written as a null parcelable, and EntryParcelReader reads it back as
			// null.
			dest.writeParcelable(entry.getState(), flags);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof UndoableAction)) return false;
		UndoableAction that = (UndoableAction) o;
		if (!Intrinsics.areEqual(description, that.description)) return false;
		// List equality compares entries in order, so the same entries in a different order are
		// not equal.
		if (!Intrinsics.areEqual(entries, that.entries)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// The constructor rejects a null description, so unlike Entry's state it needs no null
		// branch.
		int result = description.hashCode();
		result = 31 * result + entries.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "UndoableAction(description=" + description + ", entries=" + entries + ')';
	}
}
