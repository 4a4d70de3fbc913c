/*
 * Immutable value pairing a request key with a selected Paper, both required to be non-null by the
 * constructor. Equality, hashing and toString are all built from these two fields, so two events
 * with equal keys and equal papers are interchangeable as map keys or set members.
 */
package lu.zentabex.printresizer.events;

import kotlin.jvm.internal.Intrinsics;

import lu.zentabex.printresizer.model.Paper;

public final class PaperFormatSelectedEvent {
    private final Paper paper;
    private final String reqKey;

    public PaperFormatSelectedEvent(String reqKey, Paper paper) {
        Intrinsics.checkNotNullParameter(reqKey, "reqKey");
        Intrinsics.checkNotNullParameter(paper, "paper");
        this.reqKey = reqKey;
        this.paper = paper;
    }

    public final Paper getPaper() {
        return this.paper;
    }

    public final String getReqKey() {
        return this.reqKey;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PaperFormatSelectedEvent)) {
            return false;
        }
        PaperFormatSelectedEvent paperFormatSelectedEvent = (PaperFormatSelectedEvent) obj;
        if (!Intrinsics.areEqual(this.reqKey, paperFormatSelectedEvent.reqKey)) {
            return false;
        }
        return Intrinsics.areEqual(this.paper, paperFormatSelectedEvent.paper);
    }

    public int hashCode() {
        // Combines the hashes in field order as reqKey hash times 31 plus paper hash, using the
        // same fields equals compares; for example, hashes 2 and 5 give 67.
        return (this.reqKey.hashCode() * 31) + this.paper.hashCode();
    }

    public String toString() {
        return "PaperFormatSelectedEvent(reqKey=" + this.reqKey + ", paper=" + this.paper + ')';
    }
}
