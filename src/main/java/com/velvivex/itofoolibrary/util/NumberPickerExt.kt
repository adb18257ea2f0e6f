/*
 * Adds a text watcher to the hour and minute fields of a TimePicker's spinners. Each valid typed
 * value is reported through the same listener, combined with the picker's current value for the
 * other field.
 */
package com.velvivex.itofoolibrary.util

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TimePicker

/**
 * Sets the time listener and also reports a time typed into the picker's fields, which the
 * picker itself reports only when the field loses focus.
 */
fun TimePicker.setOnEditTimeChangedListener(listener: TimePicker.OnTimeChangedListener) {
    setOnTimeChangedListener(listener)
    val pickers = ArrayList<NumberPicker>()
    collectNumberPickers(this, pickers)
    // Pickers are found depth-first in child order, and the first two are taken as hour then
    // minute; a layout with fewer than two gets only the plain listener.
    if (pickers.size < 2) return
    val hourPicker = pickers[0]
    val minutePicker = pickers[1]
    for (picker in listOf(hourPicker, minutePicker)) {
        val edit = findEditText(picker) ?: continue
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Only text typed into the focused field is handled; other text changes are left
                // to the picker's own listener.
                if (!edit.hasFocus()) return
                val value = s?.toString()?.toIntOrNull() ?: return
                // Starts from the picker's current time so only the edited field changes.
                var hour = hour
                var minute = minute
                // For the hour field in 12-hour mode, at 14:xx typing 3 gives 15 and typing 12
                // gives 12; at 09:xx typing 12 gives 0.
                if (picker === hourPicker) {
                    if (value !in 0..23) return
                    // In 12-hour mode the field shows 1..12; the half of the day stays as it is.
                    hour = if (is24HourView) value else (value % 12) + (if (hour >= 12) 12 else 0)
                } else {
                    if (value !in 0..59) return
                    minute = value
                }
                listener.onTimeChanged(this@setOnEditTimeChangedListener, hour, minute)
            }
        })
    }
}

private fun collectNumberPickers(view: View, out: MutableList<NumberPicker>) {
    if (view is NumberPicker) {
        out.add(view)
    } else if (view is ViewGroup) {
        for (i in 0 until view.childCount) collectNumberPickers(view.getChildAt(i), out)
    }
}

private fun findEditText(group: ViewGroup): EditText? {
    for (i in 0 until group.childCount) {
        val child = group.getChildAt(i)
        if (child is EditText) return child
    }
    return null
}
