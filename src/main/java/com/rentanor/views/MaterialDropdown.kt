/*
 * A ConstraintLayout that inflates a TextInputLayout wrapping a MaterialAutoCompleteTextView and
 * copies the hint, text, color, size, style and enabled XML attributes onto them during
 * construction. Item clicks, popup dismissal and focus changes clear the error state, and gaining
 * focus opens the list. Options come from setDropdownList, which has to run before
 * setFirstItemSelected because that method reads the adapter's first item. Text, error and enable
 * are also exposed as functions whose JVM names are changeText, readText, changeError and
 * changeEnable.
 */
package com.rentanor.views

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.rentanor.R

/**
 * MaterialDropdown class
 * view class for material dropdown
 */
class MaterialDropdown @JvmOverloads constructor(
    private val ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(ctx, attrs, defStyleAttr) {
    // text input layout object
    private lateinit var textInputLayout: TextInputLayout
    // auto complete text view object
    private lateinit var autoCompleteTextView: MaterialAutoCompleteTextView
    // boolean flag for item selection
    private var isFirstItemSelected = false

    /**
     * init block
     */
    init {
        // Every lateinit view is assigned inside this call, so each accessor below depends on it
        // having run during construction.
        init(attrs)
    }

    /**
     * function to initialise all view and read the styled attributes
     */
    private fun init(attrs: AttributeSet?) {
        // Passing this as the root attaches the inflated children to this layout, so the
        // findViewById lookups that follow find them.
        val view: View = View.inflate(ctx, R.layout.material_dropdown, this)
        textInputLayout = view.findViewById(R.id.text_input_layout)
        autoCompleteTextView = view.findViewById(R.id.auto_complete_text_view)

        // When attrs is null the TypedArray holds no values, and each getter below returns its
        // default.
        val typeArray: TypedArray = ctx.obtainStyledAttributes(attrs, R.styleable.MaterialDropdown)
        try {
            val hint = typeArray.getString(R.styleable.MaterialDropdown_android_hint) ?: ""
            val text = typeArray.getString(R.styleable.MaterialDropdown_android_text) ?: ""
            // The defaults are the inner view's current color and size, so an attribute left out
            // keeps what the layout already set.
            val textColor =
                typeArray.getColor(
                    R.styleable.MaterialDropdown_android_textColor,
                    autoCompleteTextView.currentTextColor
                )
            // A size of 16sp at density 2 comes back as 32 px, and it is applied with
            // COMPLEX_UNIT_PX so it is not scaled a second time.
            val textSize = typeArray.getDimensionPixelSize(
                R.styleable.MaterialDropdown_android_textSize,
                autoCompleteTextView.textSize.toInt()
            )
            // The style is a Typeface flag value: NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC 3. It is
            // applied on top of the current typeface.
            val typeface =
                typeArray.getInt(R.styleable.MaterialDropdown_android_textStyle, Typeface.NORMAL)
            val isEnabled =
                typeArray.getBoolean(R.styleable.MaterialDropdown_android_enabled, true)
            textInputLayout.hint = hint
            autoCompleteTextView.setText(text)
            autoCompleteTextView.setTextColor(textColor)
            autoCompleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            autoCompleteTextView.setTypeface(autoCompleteTextView.typeface, typeface)
            autoCompleteTextView.isEnabled = isEnabled

            // A later setOnItemClickListener call replaces this listener. After that, only the
            // dismiss listener clears the error when an item is picked.
            autoCompleteTextView.onItemClickListener =
                AdapterView.OnItemClickListener { _, _, _, _ ->
                    textInputLayout.isErrorEnabled = false
                    textInputLayout.clearFocus()
                }
            autoCompleteTextView.setOnDismissListener {
                textInputLayout.isErrorEnabled = false
                textInputLayout.clearFocus()
            }
            // Opening the popup on focus shows the list on the first tap, without any typing.
            autoCompleteTextView.onFocusChangeListener =
                OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        textInputLayout.isErrorEnabled = false
                        autoCompleteTextView.showDropDown()
                    } else {
                        textInputLayout.clearFocus()
                    }
                }
        } catch (e: Exception) {
            // If any step throws, the steps after it are skipped and only the message is logged.
            // The finally block still recycles the array.
            Log.e("View", "${e.message}")
        } finally {
            typeArray.recycle()
        }
    }

    /**
     * getter and setter method for text
     */
    var text: String
        get() = autoCompleteTextView.text.toString()
        set(value) {
            // Passing false turns off filtering, so setting the text does not reopen the popup
            // with a filtered list.
            autoCompleteTextView.setText(value, false)
        }

    /**
     * getter and setter method for error
     */
    var error: String
        get() = "${textInputLayout.error}"
        set(value) {
            textInputLayout.error = value
            // Only a non-empty message changes the start icon tint. An empty message leaves the
            // current tint as it is.
            if (value.isNotEmpty()) {
                textInputLayout.setStartIconTintList(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            ctx,
                            R.color.error
                        )
                    )
                )
            }
        }

    /**
     * getter and setter method for enable
     */
    var enable: Boolean
        get() = autoCompleteTextView.isEnabled
        set(value) {
            textInputLayout.isEnabled = value
        }

    // Function forms of the properties above, as the screens call them.
    @JvmName("changeText") fun setText(value: String) { text = value }
    @JvmName("readText") fun getText(): String = text
    @JvmName("changeError") fun setError(value: String) { error = value }
    @JvmName("changeEnable") fun setEnable(value: Boolean) { enable = value }

    fun isFirstItemSelected(): Boolean {
        return isFirstItemSelected
    }

    fun setFirstItemSelected(value: Boolean){
        try {
            // With an empty adapter the catch below runs, and the flag ends up false whatever
            // value was passed.
            if (autoCompleteTextView.adapter.isEmpty){
                throw Exception("No item in drop down adapter")
            }else{
                if (value){
                    // With items ["A","B"] and true, the text becomes "A" and the flag true.
                    // Passing false only stores the flag and keeps the current text.
                    autoCompleteTextView.setText(autoCompleteTextView.adapter.getItem(0).toString(),false)
                }
            }
            isFirstItemSelected = value
        } catch (e: Exception) {
            Log.e("View", "${e.message}")
            isFirstItemSelected = false
        }

    }
    fun focus(): Boolean {
        // When focus is gained, the focus listener set up in init opens the dropdown.
        return autoCompleteTextView.requestFocus()
    }

    fun setDropdownList(arrayList: List<String>) {
        // Each call builds a new adapter from the list, which replaces any earlier options.
        val arrayAdapter =
            ArrayAdapter(ctx, android.R.layout.simple_list_item_1, arrayList)
        autoCompleteTextView.setAdapter(arrayAdapter)
    }

    fun setOnItemClickListener(onItemClickListener: AdapterView.OnItemClickListener) {
        autoCompleteTextView.onItemClickListener = onItemClickListener
    }

    fun setDefaultSelection(defaultValue: String) {
        // Set the default text on the view's next message loop pass
        autoCompleteTextView.post {
            autoCompleteTextView.setText(defaultValue, false)
        }
    }
}
