/*
 * Factory for new loadTimes entries: each call returns a fresh holder at 0, which decodeBitmap
 * reads as never loaded, so the first decode of a resource is never throttled.
 */
package lu.zentabex.printresizer.project;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import lu.zentabex.printresizer.model.TypedUuid;

final class TimestampFactory extends Lambda<LongHolder> implements Function1<TypedUuid, LongHolder> {

    /**
     * Stateless, so the one instance is shared by all PdfBitmapCache objects.
     */
    public static final TimestampFactory INSTANCE = new TimestampFactory();

    @Override
    public final LongHolder invoke(TypedUuid it){
        Intrinsics.checkNotNullParameter(it, "it");
        return new LongHolder(0L);
    }

    TimestampFactory(){
        super(1);
    }
}
