/*
 * Shows a dialog where the user types text, picks a colour and toggles bold, italic, underline and
 * strikethrough, then turns each non-blank line into an ElementText. show builds the views and the
 * dialog, and keeps the chosen colour and style flags in atomic holders that several listeners
 * share. The show listener is handed all of this state, and showAndSetup wires the OK button once
 * the dialog exists. The callback receives the elements plus the regroup checkbox value, and its
 * Boolean result decides whether the dialog closes or an error toast appears.
 */
package lu.zentabex.printresizer.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.element.ElementText
import lu.zentabex.printresizer.model.EmptyTextWatcher
import lu.zentabex.printresizer.ui.ColorPickerPopup

object AddTextDialog {

    /**
     * Colours offered in the picker after black and white.
     */
    private val PALETTE = intArrayOf(
        0xfff44336.toInt(),
        0xffe91e63.toInt(),
        0xffff2c93.toInt(),
        0xff9c27b0.toInt(),
        0xff673ab7.toInt(),
        0xff3f51b5.toInt(),
        0xff2196f3.toInt(),
        0xff03a9f4.toInt(),
        0xff00bcd4.toInt(),
        0xff009688.toInt(),
        0xff4caf50.toInt(),
        0xff8bc34a.toInt(),
        0xffcddc39.toInt(),
        0xffffeb3b.toInt(),
        0xffffc107.toInt(),
        0xffff9800.toInt(),
        0xff795548.toInt(),
        0xff607d8b.toInt(),
        0xff9e9e9e.toInt())

    fun show(context: Context, callback: (List<ElementText>, Boolean) -> Boolean) {
        val view = LayoutInflater.from(context).inflate(R.layout.alert_add_text, null)
        val textInput = view.findViewById<EditText>(R.id.textInput)
        val checkBoxRegroup = view.findViewById<CheckBox>(R.id.checkBoxRegroup)
        val textColorButton = view.findViewById<View>(R.id.textColorButton)
        val fontFaceToggleGroup = view.findViewById<ToggleButtonLayout>(R.id.fontFaceToggleGroup)


        // Black is the starting colour, and both the button background and the input's text colour
        // are set to it so the preview matches what the OK handler will read.
        val textColorRef = AtomicInteger(Color.BLACK)
        textColorButton.setBackgroundColor(textColorRef.get())
        textInput.setTextColor(textColorRef.get())
        // Picker choices in order: black, white, then every PALETTE entry.
        val selectableColors = intArrayOf(Color.BLACK, Color.WHITE, *PALETTE)

        // Regrouping defaults to on, and its value is passed to the callback even while the
        // checkbox is hidden.
        checkBoxRegroup.isChecked = true
        textColorButton.setOnClickListener {
            ColorPickerPopup.INSTANCE.show(context, textColorButton, selectableColors) {
                textColorRef.set(it)
                textColorButton.setBackgroundColor(it)
                textInput.setTextColor(it)
            }
        }

        // Style flags start off and change only through the toggle listener; the OK handler reads
        // them at click time, so every toggle made before pressing OK applies.
        val isBold = AtomicBoolean(false)
        val isItalic = AtomicBoolean(false)
        val isUnderline = AtomicBoolean(false)
        val isStrikethrough = AtomicBoolean(false)

        // Toggles whose id matches none of the four style items are ignored.
        fontFaceToggleGroup.setOnToggledListener { _, toggle, isOn ->
            when(toggle.id) {
                R.id.item_font_style_bold -> {
                    isBold.set(isOn)
                }
                R.id.item_font_style_italic -> {
                    isItalic.set(isOn)
                }
                R.id.item_font_style_strikethrough -> {
                    isStrikethrough.set(isOn)
                }
                R.id.item_font_style_underlined -> {
                    isUnderline.set(isOn)
                }
            }
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.add_text)
        builder.setView(view)
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }
        // An empty listener still makes the dialog create a positive button; showAndSetup later
        // replaces its click handling so that a failed callback leaves the dialog open.
        builder.setPositiveButton(android.R.string.ok) { _, _ -> }
        val dialog = builder.create()

        // Stays empty until the dialog is shown, so text changes before that update only the
        // regroup checkbox visibility.
        val btnOk = AtomicReference<Button>()
        textInput.addTextChangedListener(object: EmptyTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // OK is enabled only for non-blank text; the safe call skips this while btnOk is
                // still empty.
                btnOk.get()?.isEnabled = !s.isBlank()
                // Text containing one line break gives 2 lines and shows the regroup checkbox,
                // while a single line hides it.
                checkBoxRegroup.visibility = if(s.lines().size > 1) View.VISIBLE else View.GONE
            }
        })

        dialog.setOnShowListener(DialogShowListener(btnOk, textInput, callback, checkBoxRegroup, dialog, context, textColorRef, isBold, isItalic, isUnderline, isStrikethrough))
        dialog.show()
    }

    fun showAndSetup(btnOk: AtomicReference<Button>, textInput: EditText, callback: (List<ElementText>, Boolean) -> Boolean, checkBoxRegroup: CheckBox, dialog: AlertDialog,
                     context: Context, textColorRef: AtomicInteger, isBold: AtomicBoolean, isItalic: AtomicBoolean, isUnderline: AtomicBoolean, isStrikethrough: AtomicBoolean, dialogInterface: DialogInterface) {
            // Nothing is wired unless the shown dialog is an AlertDialog.
            if(dialogInterface is AlertDialog) {
                val button = dialogInterface.getButton(AlertDialog.BUTTON_POSITIVE)
                btnOk.set(button)
                // OK starts disabled and stays so until the text watcher sees non-blank text.
                button?.isEnabled = false
                // Setting a click listener on the button replaces AlertDialog's automatic dismiss,
                // so the dialog closes only on success. Lines are split, blank ones dropped and
                // the rest trimmed: the lines "  Hi ", "" and "there" yield two elements, "Hi" and
                // "there", sharing the same colour and style flags.
                button?.setOnClickListener { _ ->
                    val texts = textInput.text.toString().lines()
                        .filter { line ->
                            !line.isBlank()
                        }
                        .map { line ->
                            ElementText(
                                line.trim(),
                                textColorRef.get(),
                                isBold.get(),
                                isItalic.get(),
                                isUnderline.get(),
                                isStrikethrough.get()
                            )
                        }

                    // A false result keeps the dialog open with an error toast, so the user can
                    // edit and retry.
                    val success = callback(texts, checkBoxRegroup.isChecked)
                    if(!success) {
                        Toast.makeText(context, R.string.generic_action_error, Toast.LENGTH_LONG).show()
                    } else {
                        dialog.dismiss()
                    }
                }
            }
    }



}
