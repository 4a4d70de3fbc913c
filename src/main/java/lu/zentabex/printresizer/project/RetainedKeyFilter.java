/*
 * Predicate over loadTimes entries that answers true when the key is in the given id set, ignoring
 * the value, so PdfBitmapCache can drop load times of the resources it just deleted.
 */
package lu.zentabex.printresizer.project;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import lu.zentabex.printresizer.model.TypedUuid;

import java.util.HashSet;

final class RetainedKeyFilter extends Lambda<Boolean> implements Function2<TypedUuid, LongHolder, Boolean> {

    final HashSet<TypedUuid> set;

    @Override
    public final Boolean invoke(TypedUuid key, LongHolder ignored){
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(ignored, "$noName_1");
        return set.contains(key);
    }

    RetainedKeyFilter(HashSet<TypedUuid> set){
        // The arity of 2 matches the two arguments of invoke.
        super(2);
        this.set = set;
    }
}
