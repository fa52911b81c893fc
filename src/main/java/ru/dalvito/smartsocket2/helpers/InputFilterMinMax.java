/*
 * Rejects any edit whose outcome would not be allowed, returning "" to drop the typed text or null
 * to keep it.
 */
package ru.dalvito.smartsocket2.helpers;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through only text that stays a whole number within [min, max], or "" and "-" while it is typed.
 */
public class InputFilterMinMax implements InputFilter {

    private final int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would be after this edit. For example, with min 1 and max 100,
        // typing "5" after "10" gives "105", which is above max and is rejected. Text that does
        // not parse, or overflows int, is also rejected.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (result.equals("") || result.equals("-")) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException ignored) {
        }
        return "";
    }
}
