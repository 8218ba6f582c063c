/*
 * Wraps a Material TextInputLayout and its TextInputEditText in one reusable view, configured from
 * XML attributes and driven through string and boolean properties. Construction runs init, which
 * inflates the layout, binds both inner views, reads the styleable attributes, applies them, and
 * installs the focus handling. Focus on the field then either opens a date picker, opens a time
 * picker, or shows the keyboard, depending on those attributes. A picker writes its result back
 * into the field as text, and its dismiss clears focus again. The error property and focus changes
 * share the start-icon tint, which switches between the error colour and a neutral colour.
 */
package com.rentanor.views

import android.content.Context
import android.content.res.ColorStateList
import android.text.InputType
import android.text.TextWatcher
import android.text.method.SingleLineTransformationMethod
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.doOnTextChanged
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.rentanor.R
import com.rentanor.handlers.HandlerUtilities
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The picker paths show a dialog through the supportFragmentManager of ctx cast to
 * AppCompatActivity, so those paths need the view to be created with an AppCompatActivity as its
 * context.
 */
class MaterialEditText @JvmOverloads constructor(
    private val ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(ctx, attrs, defStyleAttr) {

    //region Variables
    private lateinit var textInputLayout: TextInputLayout
    private lateinit var textInputEditText: TextInputEditText
    /**
     * Supplies the showKeyboard and hideKeyboard calls used by the focus listeners.
     */
    private var handlerUtilities = HandlerUtilities(ctx)
    /**
     * Pattern used both to parse the field's text before opening the date picker and to format the
     * picked date, so field text and pattern have to match.
     */
    var dateFormatString = "yyyy-MM-dd"
    //endregion

    init {
        // Both inner views are lateinit and only bound here, so every property and method below
        // depends on this call having run.
        init(attributeSet = attrs)
    }

    var text: String
        get() = "${textInputEditText.text}"
        set(value) {
            textInputEditText.setText(value)
        }

    /**
     * A non-empty value shows the message and tints the start icon with the error colour; an empty
     * value turns the error off instead. Gaining focus restores the neutral tint and disables the
     * error again.
     */
    var error: String
        get() = "${textInputLayout.error}"
        set(value) {
            textInputLayout.error = value
            if (value.isNotEmpty()) {
                val colors = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        ctx, R.color.error
                    )
                )
                textInputLayout.setStartIconTintList(colors)
            } else {
                textInputLayout.isErrorEnabled = false
            }
        }

    var enable: Boolean
        get() = textInputEditText.isEnabled
        set(value) {
            textInputLayout.isEnabled = value
        }


    // Function forms of the properties above, as the screens call them.
    @JvmName("changeText") fun setText(value: String) { text = value }
    /**
     * Named versions keep these functions from clashing on the JVM with the accessors generated
     * for the text, error, enable and dateFormatString properties.
     */
    @JvmName("readText") fun getText(): String = text
    @JvmName("changeError") fun setError(value: String) { error = value }
    @JvmName("changeEnable") fun setEnable(value: Boolean) { enable = value }
    @JvmName("changeDateFormatString") fun setDateFormatString(value: String) { dateFormatString = value }

    /**
     * Inflates the layout and applies the XML attributes to the inner views.
     **/
    private fun init(attributeSet: AttributeSet?) {
        // get references to the views
        val inflatedView = inflate(ctx, R.layout.material_edit_text, this)
        textInputLayout = inflatedView.findViewById(R.id.text_input_layout)
        textInputEditText = inflatedView.findViewById(R.id.text_input_edit_text)
        // The TypedArray is released in the finally block, whether or not applying the attributes
        // throws.
        val attributes = ctx.obtainStyledAttributes(attributeSet, R.styleable.MaterialEditText)

        try {
            //region Get attributes from XML
            val hint = attributes.getString(R.styleable.MaterialEditText_hint) ?: ""
            val text = attributes.getString(R.styleable.MaterialEditText_text) ?: ""
            val textColor = attributes.getColor(
                R.styleable.MaterialEditText_textColor,
                textInputEditText.currentTextColor
            )
            val endIconMode = attributes.getInt(
                R.styleable.MaterialEditText_endIconMode,
                textInputLayout.endIconMode
            )
            val inputType = attributes.getInt(R.styleable.MaterialEditText_inputType, InputType.TYPE_CLASS_TEXT)
            val imeOptions = attributes.getInt(
                R.styleable.MaterialEditText_imeOptions,
                textInputEditText.imeOptions
            )
            val maxLines = attributes.getInt(R.styleable.MaterialEditText_maxLines, textInputEditText.maxLines)
            // The fallback is the field's current size in pixels, and setTextSize below uses
            // COMPLEX_UNIT_PX, so an unset attribute keeps the size unchanged instead of scaling
            // it again.
            val textSize = attributes.getDimensionPixelSize(
                R.styleable.MaterialEditText_textSize,
                textInputEditText.textSize.toInt()
            )
            // Zero is the normal style, so without the attribute only the typeface that is already
            // there is reapplied.
            val textStyle = attributes.getInt(R.styleable.MaterialEditText_textStyle, 0)
            val startIcon = attributes.getDrawable(
                R.styleable.MaterialEditText_startIcon
            )
            val enabled = attributes.getBoolean(R.styleable.MaterialEditText_enabled, true)
            val hasCalendar = attributes.getBoolean(R.styleable.MaterialEditText_hasCalendar, false)
            val hasTimePicker = attributes.getBoolean(R.styleable.MaterialEditText_hasTimePicker, false)
            val isNumeric = attributes.getBoolean(R.styleable.MaterialEditText_isNumeric, false)
            val isDecimal = attributes.getBoolean(R.styleable.MaterialEditText_isDecimal, false)
            //endregion

            //region Apply attributes to views
            textInputLayout.hint = hint
            textInputEditText.setText(text)
            textInputEditText.setTextColor(textColor)
            textInputLayout.endIconMode = endIconMode
            textInputEditText.inputType = inputType
            textInputEditText.imeOptions = imeOptions
            textInputEditText.maxLines = maxLines
            textInputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            textInputEditText.setTypeface(textInputEditText.typeface, textStyle)
            textInputEditText.isEnabled = enabled

            // The neutral tint, which is also reused by the focus listener to clear an earlier
            // error tint.
            val colors = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.black_a38))
            textInputLayout.setStartIconTintList(colors)

            textInputEditText.setOnFocusChangeListener { view, focused ->
                if (focused) {
                    textInputLayout.setStartIconTintList(colors)
                    textInputLayout.isErrorEnabled = false
                    // The branches are checked in order, so hasCalendar wins if both picker flags
                    // are set. The keyboard check reads the inputType taken from XML, not the
                    // value changed below. For example, isNumeric with no XML inputType still
                    // shows the keyboard, because the XML value was TYPE_CLASS_TEXT.
                    when {
                        hasCalendar -> {
                            showCalendar()
                        }
                        hasTimePicker -> {
                            showTime()
                        }
                        inputType != InputType.TYPE_NULL -> {
                            handlerUtilities.showKeyboard(view)
                        }
                    }
                } else {
                    // Losing focus hides the keyboard and clears focus from the wrapper as well.
                    handlerUtilities.hideKeyboard(view)
                    textInputLayout.clearFocus()
                }
            }

            // Focus that lands on the layout is passed on to the inner field, so the field's
            // listener above still runs.
            textInputLayout.setOnFocusChangeListener { _, focused ->
                if (focused) {
                    textInputEditText.requestFocus()
                }
            }

            startIcon?.let {
                textInputLayout.startIconDrawable = it
            }

            // Picker fields get no cursor and TYPE_NULL so that focus opens a dialog instead of
            // letting the user type.
            if (hasCalendar || hasTimePicker) {
                textInputEditText.isCursorVisible = false
                textInputEditText.inputType = InputType.TYPE_NULL
            }

            if (isNumeric) {
                // numeric password keypad, with the single-line transformation keeping the digits visible
                textInputEditText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                textInputEditText.transformationMethod = SingleLineTransformationMethod.getInstance()
            }

            // This runs last, so if both isNumeric and isDecimal are set, the decimal input type
            // replaces the numeric one. Either flag also replaces the TYPE_NULL set for picker
            // fields.
            if (isDecimal) {
                textInputEditText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }

            //endregion
        } catch (e: Exception) {
            // Any failure is only logged, and the steps after it in the try block are skipped.
            Log.e("View", "${e.message}")
        } finally {
            // release TypedArray
            attributes.recycle()
        }
    }

    fun setOnEditorActionListener(onEditorActionListener: TextView.OnEditorActionListener) {
        textInputEditText.setOnEditorActionListener(onEditorActionListener)
    }

    fun doOnTextChange(onTextChangeListener: (CharSequence?, Int, Int, Int) -> Unit) {
        textInputEditText.doOnTextChanged(onTextChangeListener)
    }

    fun focus(): Boolean {
        return textInputEditText.requestFocus()
    }

    fun addOnClickListener(listener: () -> Unit) {
        // This replaces the focus listener set in init, so after this call focus no longer opens
        // the pickers, shows the keyboard or resets the start-icon tint. It only clears the error
        // and then calls listener.
        textInputEditText.setOnFocusChangeListener { view, focused ->
            if (focused) {
                textInputLayout.isErrorEnabled = false
                listener()
            } else {
                handlerUtilities.hideKeyboard(view)
                textInputLayout.clearFocus()
            }
        }
    }

    private fun showCalendar() {
        val formatter = SimpleDateFormat(dateFormatString, Locale.getDefault())
        // The formatter works in UTC because the date picker selection and its result are UTC
        // milliseconds. Formatting in the default zone could shift the shown day.
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        val displayBuilder = MaterialDatePicker.Builder.datePicker()
            .setTitleText("Select date")
            .setTheme(R.style.ThemeOverlay_App_Calendar)


        // An existing value is parsed with dateFormatString to preselect that day. An empty field
        // preselects the current moment.
        if ("${textInputEditText.text}".isNotEmpty()) {
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.time = formatter.parse("${textInputEditText.text}")!!
            displayBuilder.setSelection(calendar.timeInMillis)
        } else {
            displayBuilder.setSelection(Calendar.getInstance().timeInMillis)
        }

        val picker = displayBuilder.build()
        picker.addOnPositiveButtonClickListener {
            textInputEditText.setText(formatter.format(Date(it)))
        }

        // Clearing focus after any dismissal lets a later tap gain focus again and reopen the
        // picker.
        picker.addOnDismissListener {
            textInputLayout.clearFocus()
        }

        picker.show((ctx as AppCompatActivity).supportFragmentManager, "calendar")
    }

    private fun showTime() {
        // The formatter is only used to read an existing HH:mm value into hour and minute. Output
        // is built by hand in the listener below.
        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())

        val displayBuilder = MaterialTimePicker.Builder()
            .setTitleText("Select Time")

        if ("${textInputEditText.text}".isNotEmpty()) {
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.time = formatter.parse("${textInputEditText.text}")!!
            displayBuilder.setHour(calendar.get(Calendar.HOUR_OF_DAY))
            displayBuilder.setMinute(calendar.get(Calendar.MINUTE))
        } else {
            val calendar = Calendar.getInstance()
            displayBuilder.setHour(calendar.get(Calendar.HOUR_OF_DAY))
            displayBuilder.setMinute(calendar.get(Calendar.MINUTE))
        }

        val picker = displayBuilder.build()
        // Each part is zero-padded to two digits. For example, hour 7 and minute 5 become "07:05",
        // and 14 and 30 become "14:30", which matches the HH:mm pattern parsed when the picker
        // opens next time.
        picker.addOnPositiveButtonClickListener { _ ->
            val hour = if (picker.hour < 10) {
                "0${picker.hour}"
            } else {
                picker.hour.toString()
            }

            val minute = if (picker.minute < 10) {
                "0${picker.minute}"
            } else {
                picker.minute.toString()
            }
            textInputEditText.setText(hour + ":" + minute)
        }

        picker.addOnDismissListener {
            textInputLayout.clearFocus()
        }

        // Same focus-clearing dismiss as the date picker. The tag "time" names the dialog fragment
        // in the activity's fragment manager.
        picker.show((ctx as AppCompatActivity).supportFragmentManager, "time")
    }

    fun addTextChangedListener(textWatcher: TextWatcher) {
        textInputEditText.addTextChangedListener(textWatcher)
    }
}
