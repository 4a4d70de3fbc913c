/*
 * Builds the content of a manual resize dialog and the logic behind it. createHolder inflates the
 * layout, wires two SizeInput fields, an aspect-ratio CheckBox and a SizeThumbnail, and returns a
 * ManualResizeHolder whose getSize validates both entries and yields a Size or null. A
 * SizeSynchronizer shared by both input listeners keeps the last accepted size in the first unit
 * of the UnitSystem, rescales the other side when the ratio is kept, and redraws the thumbnail.
 * Initial values are written into the inputs before the listeners are attached.
 */
package lu.zentabex.printresizer.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.model.LayoutUtils;
import lu.zentabex.printresizer.units.Unit;
import lu.zentabex.printresizer.units.UnitSystem;
import lu.zentabex.printresizer.views.SizeInput;
import lu.zentabex.printresizer.views.SizeThumbnail;
import android.content.Context;

/**
 * ManualResizeDialog has no fields besides INSTANCE, so all per-dialog state lives in the objects
 * that createHolder creates and the single INSTANCE can serve any number of dialogs.
 */
public final class ManualResizeDialog {

    public static final ManualResizeDialog INSTANCE = new ManualResizeDialog();

    private ManualResizeDialog() {
        // Nothing to do
    }

    /**
     * Each of the four views must exist in R.layout.alert_manual_resize, or an
     * IllegalStateException names the missing id. An initial value and its unit count only as a
     * pair: if either is null, the synchronizer starts that side at 0 and the thumbnail at 1.
     */
    public final ManualResizeHolder createHolder(LayoutInflater inflater, UnitSystem unitConverter, Float initialWidthValue, Unit initialWidthUnit, Float initialHeightValue, Unit initialHeightUnit) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Intrinsics.checkNotNullParameter(unitConverter, "unitConverter");
        // The view is inflated without a parent, so it is attached nowhere until the caller places
        // getRoot() into a dialog.
        View view = inflater.inflate(R.layout.alert_manual_resize, null, false);
        SizeThumbnail thumbnail = view.findViewById(R.id.sizeThumbnail);
        if (thumbnail == null) {
            throw new IllegalStateException("View not found: sizeThumbnail");
        }
        SizeInput widthInput = view.findViewById(R.id.widthInput);
        if (widthInput == null) {
            throw new IllegalStateException("View not found: widthInput");
        }
        SizeInput heightInput = view.findViewById(R.id.heightInput);
        if (heightInput == null) {
            throw new IllegalStateException("View not found: heightInput");
        }
        CheckBox keepAspectRatioCheckBox = view.findViewById(R.id.keepAspectRatioCheckBox);
        if (keepAspectRatioCheckBox == null) {
            throw new IllegalStateException("View not found: keepAspectRatioCheckBox");
        }

        // Keeping the ratio is on by default, but it only takes effect once the synchronizer holds
        // a non-zero width and height.
        keepAspectRatioCheckBox.setChecked(true);

        // Stored sizes use the first unit the UnitSystem lists, so values typed in different units
        // can be compared and divided. getUnits() must not be empty.
        Unit baseUnit = unitConverter.getUnits()[0];

        // A side without both value and unit starts at 0, which keeps ratio keeping off until the
        // first valid edit sets both sides.
        final SizeSynchronizer synchronizer = new SizeSynchronizer(
                widthInput,
                heightInput,
                keepAspectRatioCheckBox,
                thumbnail,
                baseUnit,
                unitConverter,
                initialWidthValue != null && initialWidthUnit != null ? unitConverter.convert(initialWidthUnit, baseUnit, initialWidthValue) : 0f,
                initialHeightValue != null && initialHeightUnit != null ? unitConverter.convert(initialHeightUnit, baseUnit, initialHeightValue) : 0f
        );

        // These values are written before the change listeners below are attached, so filling in
        // the initial size never reaches syncSize.
        widthInput.setUnitConverter(unitConverter, initialWidthUnit);
        if (initialWidthValue != null) {
            widthInput.setSizeValue(initialWidthValue);
        }
        heightInput.setUnitConverter(unitConverter, initialHeightUnit);
        if (initialHeightValue != null) {
            heightInput.setSizeValue(initialHeightValue);
        }

        // The flag tells syncSize which field the user edited, so that with the ratio kept the
        // other field is the one recomputed.
        widthInput.setOnChangedListener(new Function1<SizeInput, kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke(SizeInput it) {
                Intrinsics.checkNotNullParameter(it, "it");
                synchronizer.syncSize(true);
                return kotlin.Unit.INSTANCE;
            }
        });
        heightInput.setOnChangedListener(new Function1<SizeInput, kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke(SizeInput it) {
                Intrinsics.checkNotNullParameter(it, "it");
                synchronizer.syncSize(false);
                return kotlin.Unit.INSTANCE;
            }
        });

        // Missing sides fall back to 1 rather than 0, giving the thumbnail a non-zero placeholder
        // shape.
        thumbnail.setWidthValue(initialWidthValue == null || initialWidthUnit == null ? 1f : unitConverter.convert(initialWidthUnit, baseUnit, initialWidthValue));
        thumbnail.setHeightValue(initialHeightValue == null || initialHeightUnit == null ? 1f : unitConverter.convert(initialHeightUnit, baseUnit, initialHeightValue));
        thumbnail.setStrokeWidth(8f);

        // The anonymous holder captures the inputs, the converter and the inflater, so each
        // getSize call reads the fields' current contents.
        return new ManualResizeHolder(view) {
            {
                Intrinsics.checkNotNullExpressionValue(view, "view");
            }

            // Both sides are checked in full, even after the width has failed, so each field gets
            // its own default or error text colour on every call. A side passes only if its value
            // and unit are present, the value is positive and finite, and its size in mils after
            // LayoutUtils.roundUpToInt is above 0.
            @Override
            public Size getSize() {
                Float width;
                Float height;
                Unit widthUnit;
                Unit heightUnit;

                Pair<Float, Unit> items = widthInput.getSizeWithUnit();
                if (items == null) {
                    items = new Pair<>(null, null);
                }
                width = items.component1();
                widthUnit = items.component2();

                items = heightInput.getSizeWithUnit();
                if (items == null) {
                    items = new Pair<>(null, null);
                }
                height = items.component1();
                heightUnit = items.component2();

                final Context context = inflater.getContext();
                boolean valid = true;
                float widthMils;
                float heightMils;
                if (widthUnit != null && width != null && width > 0f
                        && !Float.isInfinite(width) && !Float.isNaN(width)) {

                    widthMils = unitConverter.toMils(widthUnit, width);
                    // Converting to mils rejects positive values too small to give at least one
                    // mil after rounding.
                    if (LayoutUtils.INSTANCE.roundUpToInt(widthMils) > 0) {
                        valid = true;
                        widthInput.setTextColor(context.getResources().getColor(R.color.defaultTextValue));
                    } else {
                        valid = false;
                        widthInput.setTextColor(context.getResources().getColor(R.color.colorError));
                    }
                } else {
                    widthInput.setTextColor(context.getResources().getColor(R.color.colorError));
                    valid = false;
                }

                if (heightUnit != null && height != null && height > 0f
                        && !Float.isInfinite(height) && !Float.isNaN(height)) {

                    heightMils = unitConverter.toMils(heightUnit, height);
                    if (LayoutUtils.INSTANCE.roundUpToInt(heightMils) > 0) {
                        // valid carries over any failure from the width check.
                        valid = valid && true;
                        heightInput.setTextColor(context.getResources().getColor(R.color.defaultTextValue));
                    } else {
                        valid = false;
                        heightInput.setTextColor(context.getResources().getColor(R.color.colorError));
                    }
                } else {
                    heightInput.setTextColor(context.getResources().getColor(R.color.colorError));
                    valid = false;
                }

                if (valid) {
                    // The Size keeps the values in the units the user typed, not in base units.
                    return new Size(width, height, widthUnit, heightUnit);
                } else {
                    return null;
                }
            }
        };
    }

    /**
     * Immutable result of a validated manual size, with each side in its own unit. equals compares
     * the floats through Float.equals, so NaN equals NaN and 0.0 differs from -0.0, which matches
     * the floatToIntBits used by hashCode.
     */
    public static final class Size {
        private final float width;
        private final float height;
        private final Unit widthUnit;
        private final Unit heightUnit;

        public Size(float width, float height, Unit widthUnit, Unit heightUnit) {
            Intrinsics.checkNotNullParameter(widthUnit, "widthUnit");
            Intrinsics.checkNotNullParameter(heightUnit, "heightUnit");
            this.width = width;
            this.height = height;
            this.widthUnit = widthUnit;
            this.heightUnit = heightUnit;
        }

        public final float getWidth() {
            return width;
        }

        public final float getHeight() {
            return height;
        }

        public final Unit getWidthUnit() {
            return widthUnit;
        }

        public final Unit getHeightUnit() {
            return heightUnit;
        }

        /**
         * These return the fields in declaration order: width, height, widthUnit, heightUnit.
         */
        public final float component1() { return width; }
        public final float component2() { return height; }
        public final Unit component3() { return widthUnit; }
        public final Unit component4() { return heightUnit; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Size)) {
                return false;
            }
            if (!Intrinsics.areEqual((Object) width, (Object) ((Size) other).width)) return false;
            if (!Intrinsics.areEqual((Object) height, (Object) ((Size) other).height)) return false;
            if (!Intrinsics.areEqual(this.widthUnit, ((Size) other).widthUnit)) return false;
            if (!Intrinsics.areEqual(this.heightUnit, ((Size) other).heightUnit)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same four fields that equals compares, using the usual multiplier of
            // 31.
            int r = Float.floatToIntBits(width);
            r = 31 * r + Float.floatToIntBits(height);
            r = 31 * r + widthUnit.hashCode();
            r = 31 * r + heightUnit.hashCode();
            return r;
        }

        @Override
        public String toString() {
            return "Size(width=" + width + ", height=" + height + ", widthUnit=" + widthUnit + ", heightUnit=" + heightUnit + ")";
        }
    }

    /**
     * Pairs the inflated root view with a size query. createHolder implements getSize with
     * validation that also recolours both inputs.
     */
    public static abstract class ManualResizeHolder {

        private final View root;

        public ManualResizeHolder(View root) {
            Intrinsics.checkNotNullParameter(root, "root");
            this.root = root;
        }

        public final View getRoot() {
            return root;
        }

        /**
         * In createHolder's implementation, null means at least one side failed validation.
         */
        public abstract Size getSize();

    }

    /**
     * Keeps the last accepted size in baseUnit across edits and applies the aspect ratio from it.
     * One instance is shared by the listeners of both inputs.
     */
    public static final class SizeSynchronizer {

        private final SizeInput widthInput;
        private final SizeInput heightInput;
        private final CheckBox keepAspectRatioCheckBox;
        private final SizeThumbnail thumbnail;
        private final Unit baseUnit;
        private final UnitSystem unitConverter;

        /**
         * Last accepted width and height in baseUnit. A value of 0 means unknown, which turns
         * ratio keeping off.
         */
        private float currentWidth;
        private float currentHeight;

        public SizeSynchronizer(SizeInput widthInput, SizeInput heightInput, CheckBox keepAspectRatioCheckBox, SizeThumbnail sizeThumbnail, Unit baseUnit, UnitSystem unitConverter, float currentWidth, float currentHeight) {
            Intrinsics.checkNotNullParameter(widthInput, "widthInput");
            Intrinsics.checkNotNullParameter(heightInput, "heightInput");
            Intrinsics.checkNotNullParameter(keepAspectRatioCheckBox, "keepAspectRatioCheckBox");
            Intrinsics.checkNotNullParameter(sizeThumbnail, "sizeThumbnail");
            Intrinsics.checkNotNullParameter(baseUnit, "baseUnit");
            Intrinsics.checkNotNullParameter(unitConverter, "unitConverter");
            this.widthInput = widthInput;
            this.heightInput = heightInput;
            this.keepAspectRatioCheckBox = keepAspectRatioCheckBox;
            this.thumbnail = sizeThumbnail;
            this.baseUnit = baseUnit;
            this.unitConverter = unitConverter;
            this.currentWidth = currentWidth;
            this.currentHeight = currentHeight;
        }

        /**
         * widthChanged is true when the width field fired. Nothing changes if either side is null,
         * has no unit or is exactly zero, or if the converted pair equals the stored one.
         */
        public final void syncSize(boolean widthChanged) {
            Float width, height;
            boolean valid = true;

            Pair<Float, Unit> items = widthInput.getSizeWithUnit();
            if(items == null) {
                items = new Pair<>(null, null);
            }

            Unit widthUnit = items.component2();
            width = items.component1();
            // A missing or zero value or a missing unit marks the input invalid, and then nothing
            // is updated.
            if(width == null || widthUnit == null || width == 0f) {
                width = 0f;
                valid = false;
            }

            items = heightInput.getSizeWithUnit();
            if(items == null) {
                items = new Pair<>(null, null);
            }

            Unit heightUnit = items.component2();
            height = items.component1();
            if(height == null || heightUnit == null || height == 0f) {
                height = 0f;
                valid = false;
            }

            // Both sides are brought to baseUnit before the comparison and the ratio, so fields
            // shown in different units still combine correctly.
            if(widthUnit != null) width = unitConverter.convert(widthUnit, baseUnit, width);
            if(heightUnit != null) height = unitConverter.convert(heightUnit, baseUnit, height);

            // Only a valid pair that differs from the stored size is processed, so repeated events
            // with unchanged values neither redraw nor rewrite anything.
            if(valid && (!Intrinsics.areEqual(width, this.currentWidth) || !Intrinsics.areEqual(height, this.currentHeight))) {
                // The ratio needs a stored size with both sides non-zero, which a dialog opened
                // without an initial size lacks until the first valid edit.
                boolean keepAspectRatio = keepAspectRatioCheckBox.isChecked() && this.currentWidth != 0f && this.currentHeight != 0f;

                if(keepAspectRatio) {
                    // For example, a stored 200 by 100 gives a ratio of 0.5. Typing width 300
                    // makes the height 150, and typing height 60 makes the width 120.
                    float ratio = this.currentHeight / this.currentWidth;
                    if(widthChanged) {
                        height = width * ratio;
                    } else {
                        width = height / ratio;
                    }
                }

                // The thumbnail always shows the accepted size, whether or not the ratio changed
                // it.
                thumbnail.setWidthValue(width);
                thumbnail.setHeightValue(height);

                // The size is stored even without ratio keeping, so the next ratio comes from the
                // latest accepted shape.
                this.currentWidth = width;
                this.currentHeight = height;

                // Values are written back only when the ratio was applied.
                if(keepAspectRatio) {
                    // Both listeners are taken from the inputs while the recomputed side is
                    // written, and put back in finally even if the conversion or the write throws.
                    Function1<SizeInput, kotlin.Unit> widthListener = widthInput.takeOnChangedListener();
                    Function1<SizeInput, kotlin.Unit> heightListener = this.heightInput.takeOnChangedListener();

                    try {
                        if(widthChanged) {
                            if(heightUnit != null) {
                                // The value is converted from baseUnit back into the unit that
                                // this field currently shows.
                                float value = unitConverter.convert(baseUnit, heightUnit, height);
                                heightInput.setSizeValue(value);
                            }
                        } else {
                            if(widthUnit != null) {
                                float value = unitConverter.convert(baseUnit, widthUnit, width);
                                widthInput.setSizeValue(value);
                            }
                        }
                    } finally {
                        if (widthListener != null) widthInput.setOnChangedListener(widthListener);
                        if (heightListener != null) heightInput.setOnChangedListener(heightListener);
                    }
                }
            }
        }
    }
}
