/*
 * A compound input made of a number field and a unit spinner, inflated from the
 * compound_size_input layout. setUnitConverter must be called before the unit is read or set: it
 * supplies the units, selects a default and attaches the listeners. When the user picks another
 * unit, the number in the field is converted from the unit at previousPosition to the new one. The
 * change listener is called on user edits and unit changes. The two suppress flags let
 * setSizeWithUnit write both parts without conversion or duplicate notifications, after which it
 * notifies once.
 */
package lu.zentabex.printresizer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

import java.util.Objects;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.adapter.UnitAdapter;
import lu.zentabex.printresizer.model.EmptyTextWatcher;
import lu.zentabex.printresizer.model.LayoutUtils;
import lu.zentabex.printresizer.units.Unit;
import lu.zentabex.printresizer.units.UnitSystem;

public final class SizeInput extends LinearLayout {

    private final EditText editText;
    private final Spinner unitSpinner;

    private Function1<? super SizeInput, kotlin.Unit> onChangedListener;
    /**
     * Set while the code itself writes the spinner or the text, so the matching callback does
     * nothing.
     */
    private boolean suppressSpinnerCallback;
    private boolean suppressTextCallback;
    /**
     * The unit position the current text is expressed in. It is used as the source when
     * converting.
     */
    private int previousPosition;

    /**
     * Null until setUnitConverter is called; spinner positions index into this array.
     */
    private Unit[] units;

    public final CharSequence getHint(){
        return editText.getHint();
    }

    public final Float getSizeValue(){
        return LayoutUtils.INSTANCE.parseFloatOrNull(editText.getText().toString());
    }

    /**
     * Returns null when there are no units or the text does not parse as a number.
     */
    public final Pair<Float, Unit> getSizeWithUnit() {
        var unit = units == null ? null : units[unitSpinner.getSelectedItemPosition()];
        var value = LayoutUtils.INSTANCE.parseFloatOrNull(editText.getText().toString());
        if(value == null) {
            return null;
        }
        if(unit != null) {
            return new Pair<>(value, unit);
        }
        return null;
    }

    public final Unit getUnit(){
        return units == null ? null : units[unitSpinner.getSelectedItemPosition()];
    }

    /**
     * Linear search using equals. Returns -1 when the unit is absent, which callers treat as a
     * reason to ignore the unit.
     */
    private int indexOfUnit(Unit[] units, Unit unit) {
        for(int i = 0 ; i < units.length ; i++) {
            if(Objects.equals(units[i], unit)) {
                return i;
            }
        }
        return -1;
    }

    public final void setOnChangedListener(Function1<? super SizeInput, kotlin.Unit> listener){
        this.onChangedListener = listener;
    }

    /**
     * Removes and returns the listener. Change notifications stay silent until a listener is set
     * again.
     */
    public final Function1<SizeInput, kotlin.Unit> takeOnChangedListener(){
        final Function1<? super SizeInput, kotlin.Unit> cb = onChangedListener;
        onChangedListener = null;
        return (Function1<SizeInput, kotlin.Unit>) cb;
    }

    public final void setHint(CharSequence hint){
        editText.setHint(hint);
    }

    /**
     * Null is ignored. A non-null value goes through the text watcher and so notifies the
     * listener.
     */
    public final void setSizeValue(Float value) {
        if(value != null) {
            editText.setText(value.toString());
        }
    }

    /**
     * Writes a value together with its unit without converting the value. Nothing happens when the
     * pair is null, there are no units, or the unit is not in the list.
     */
    public final void setSizeWithUnit(Pair<Float, Unit> sizeWithUnit){
        if(sizeWithUnit == null) {
            return;
        }
        if(units == null) {
            return;
        }
        final int index = indexOfUnit(units, sizeWithUnit.getSecond());
        if(index < 0) {
            return;
        }
        suppressSpinnerCallback = true;
        suppressTextCallback = true;
        unitSpinner.setSelection(index);
        // The later selection callback then finds no unit change to convert.
        previousPosition = index;
        editText.setText(String.valueOf(sizeWithUnit.getFirst().floatValue()));
        suppressSpinnerCallback = false;
        suppressTextCallback = false;
        if(onChangedListener != null) {
            onChangedListener.invoke(this);
        }
    }

    public final void setTextColor(int color){
        editText.setTextColor(color);
    }

    /**
     * This selection change is not suppressed, so the spinner callback converts the current number
     * into the new unit and notifies. An unknown unit is ignored.
     */
    public final void setUnit(Unit unit){
        var units = this.units;
        if(units == null) {
            return;
        }
        if(unit == null) {
            return;
        }
        var index = indexOfUnit(units, unit);
        if(index >= 0) {
            unitSpinner.setSelection(index);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            super.onLayout(changed, l, t, r, b);
        } catch (NullPointerException ex) {
            //Ignore
        }
    }

    /**
     * A null or unknown default unit falls back to the first unit.
     */
    public final void setUnitConverter(final UnitSystem unitConverter, Unit defaultUnit) {
        final var units = unitConverter.getUnits();
        this.units = units;
        unitSpinner.setAdapter(new UnitAdapter(units, LayoutInflater.from(getContext())));
        var index = (defaultUnit == null ? 0 : indexOfUnit(units, defaultUnit));
        if(index < 0) {
            index = 0;
        }
        unitSpinner.setSelection(index);
        previousPosition = index;
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Conversion runs only for a real change of position outside the suppressed
                // window. Example: with text 10 in units[0], picking position 1 writes
                // convert(units[0], units[1], 10). Text that does not parse is left as it is, but
                // the listener is still called.
                if(!suppressSpinnerCallback && view != null && position != previousPosition) {
                    var from = units[previousPosition];
                    var to = units[position];
                    final var value = LayoutUtils.INSTANCE.parseFloatOrNull(editText.getText().toString());
                    if(value != null) {
                        editText.setText(String.valueOf(unitConverter.convert(from, to, value)));
                    }
                    if(onChangedListener != null) {
                        onChangedListener.invoke(SizeInput.this);
                    }
                    // Only updated here when the callback is not suppressed.
                    previousPosition = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Ignore
            }
        });
        editText.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Notifies on every text change unless the code itself is writing the text.
                if(!suppressTextCallback) {
                    if (onChangedListener != null) {
                        onChangedListener.invoke(SizeInput.this);
                    }
                }
            }
        });
    }

    public SizeInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SizeInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflates the children into this layout before they are looked up. android:hint from XML
        // is copied to the field, and the TypedArray is recycled after reading.
        View.inflate(context, R.layout.compound_size_input, this);

        editText = findViewById(R.id.editText);
        unitSpinner = findViewById(R.id.unitSpinner);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SizeInput, defStyle, 0);
        final String hint = a.getString(R.styleable.SizeInput_android_hint);
        if(hint != null){
            editText.setHint(hint);
        }

        a.recycle();
    }
}
