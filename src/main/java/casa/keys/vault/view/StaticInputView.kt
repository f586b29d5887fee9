/*
 * Builds a row of fixed text labels and one-digit input boxes from a pattern string in the layout
 * attributes, then lets callers fill, erase and read the boxes digit by digit. Each typed digit is
 * kept in the box's tag, while the shown text is either the digit or a mask. Secure mode can
 * therefore be toggled without losing input. Focus moves forward to the next box after each entry.
 */
package casa.keys.vault.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.ui.OnTextChanged

class StaticInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr)
{
    companion object : LoggerCompanion(StaticInputView::class)

    /**
     * Marks where an input box starts in the pattern; init sets it from attributes before addViews
     * parses the pattern.
     */
    var escapeChar: Char = '('

    /**
     * Rewrites only the shown text from each box's tag: masking turns filled boxes into "*" and
     * leaves empty ones alone, while unmasking clears boxes whose tag is null.
     */
    private fun updateSecure(newState: Boolean)
    {
        if (newState)
        {
            editTexts().forEach {
                if (it.tag != null)
                    it.setText("*")
            }
        }
        else
        {
            editTexts().forEach { it.setText(it.tag?.toString()) }
        }
    }

    var isSecure: Boolean = false
        set(value)
        {
            field = value
            updateSecure(value)
        }

    /**
     * Example: with escape '(' the pattern "12/(M)(M)" yields labels 1, 2 and / followed by two
     * boxes hinted M. The char after the hint is dropped whatever it is, and each escape must be
     * followed by two more chars or nextChar throws.
     */
    private fun addViews(inputsStr: String, textStyle: Int)
    {
        val filters = arrayOf(InputFilter.LengthFilter(1))
        val i = inputsStr.iterator()
        while (i.hasNext())
        {
            when (val char = i.nextChar())
            {
                // an escape char opens an input whose hint is the following char
                escapeChar ->
                {
                    val editText = EditText(context, null, 0, textStyle)
                    editText.run {
                        this.filters = filters
                        isFocusable = true
                        isFocusableInTouchMode = true
                        gravity = Gravity.CENTER
                        inputType = InputType.TYPE_NULL
                        addTextChangedListener(object : OnTextChanged()
                        {
                            override fun afterTextChanged(s: Editable?)
                            {
                                // Advances focus to the following box once this one holds text;
                                // the last box has no successor, so getOrNull yields null and
                                // nothing happens.
                                if (s.toString().isNotBlank())
                                    editTexts().getOrNull(editTexts().indexOf(editText).inc())?.requestFocus()
                            }
                        })
                        val hintChar = i.nextChar()
                        // skip the close escape char
                        i.nextChar()
                        hint = hintChar.toString()
                        addView(this)
                    }
                }
                else ->
                {
                    TextView(context, null, 0, textStyle).run {
                        isFocusable = false
                        isFocusableInTouchMode = false
                        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        text = char.toString()
                        addView(this)
                    }
                }
            }
        }
    }

    init
    {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        if (attrs != null)
        {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.StaticInputView, 0, 0)

            // Only the first char of the attribute is used, with '(' when it is absent.
            escapeChar = typedArray.getString(0)?.first() ?: '('

            typedArray.getString(1)?.let { inputsStr ->
                addViews(inputsStr, typedArray.getResourceId(2, -1))
            }

            typedArray.recycle()
        }
    }

    fun inputStr(): List<String?>
    {
        return mutableListOf<String?>().apply {
            editTexts().forEach {
                add(it.tag?.let {
                    // Blank or missing tags become null, so the list has one entry per box in
                    // order, with gaps for empty ones.
                    tag -> if (tag.toString().isNotBlank()) tag.toString() else null
                })
            }
        }
    }

    fun inputStrJoined(): String = inputStr().joinToString(separator = "")

    private fun editTexts(): List<EditText> = children.filterIsInstance<EditText>().toList()

    private fun firstOrNullEditTextWithIndex(predicate: (EditText) -> Boolean): Pair<EditText, Int>?
    {
        editTexts().forEachIndexed { index, editText ->
            if (predicate(editText))
                return Pair(editText, index)
        }
        return null
    }

    fun numTyped(number: Int)
    {
        // Fills the first empty box; when all boxes are full the digit is dropped.
        firstOrNullEditTextWithIndex { editText -> editText.editableText.toString().isBlank() }?.let { (editText, index) ->
            editText.run {
                setText(if (isSecure) "*" else number.toString())
                // The tag keeps the real digit even when the text shows the mask.
                tag = number.toString()
            }
            editTexts().getOrNull(index.inc())?.requestFocus()
        }
    }

    fun deleteTyped()
    {
        // Erases from the end, clearing both text and tag, and returns focus to the cleared box.
        editTexts().findLast { !it.editableText.toString().isBlank() }?.let {
            it.setText(null)
            it.tag = null
            it.requestFocus()
        }
    }

    fun setNum(str: String)
    {
        str.forEach {
            // Non-digit chars are skipped; "4a2" fills two boxes with 4 and 2.
            if (it.isDigit())
                numTyped(it.toString().toInt())
        }
    }
}
