/*
 * Limits typed text to a money amount: digits with one point, at most two decimal places, no run
 * of leading zeros, and a value no greater than 9999999.99. Returning "" drops the inserted text,
 * returning null accepts it, and returning the replaced slice of dest leaves the old text
 * unchanged.
 */
package com.lk.td.pay.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {

    /**
     * Matches any run of digits and points, including an empty one.
     */
    Pattern decimalPattern = Pattern.compile("([0-9]|\\.)*");
    Pattern zeroPattern = Pattern.compile("([0])*");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String sourceStr = source.toString();
        String destStr = dest.toString();

        // A deletion arrives as an empty source, and returning "" lets it through.
        if (TextUtils.isEmpty(sourceStr)) {
            return "";
        } else {
            Matcher mDecimal = decimalPattern.matcher(source);
            Matcher mZero = zeroPattern.matcher(source);
            if (destStr.contains(".")) {
                if (!mDecimal.matches()) {
                    return "";
                } else {
                    if (".".equals(sourceStr)) {
                        return "";
                    }
                    int index = destStr.indexOf(".");
                    // Example: with dest "12.34", length 5 minus point index 2 is 3, which is
                    // greater than 2, so input after the point is refused. Typing before the point
                    // is still allowed.
                    if (destStr.length() - index > 2 && index < dstart) {
                        return "";
                    }

                    // Both the inserted text and the current text are capped at 10 characters.
                    if (source.length() > 10 || destStr.length() > 10) {
                        return "";
                    }


                }

            } else {
                // If the text already starts with 0, more zeros are refused, so "0" followed by
                // "0" stays "0".
                if (destStr.indexOf("0") == 0 && mZero.matches()) {
                    return "";
                }
                if (!mDecimal.matches()) {
                    return "";
                } else {
                    if (".".equals(source) && TextUtils.isEmpty(destStr)) {
                        return "";
                    }

                    if (source.length() > 10 || destStr.length() > 10) {
                        return "";
                    }

                }
            }

            // Returned on rejection so that dest keeps the characters this edit would have
            // replaced.
            CharSequence stripped = dest.subSequence(dstart, dend);
            String newDestStr = destStr.substring(0, dstart) + sourceStr + destStr.substring(dend);
            double newd;
            try {
                // Input such as "1.2.3" passes the pattern but fails here, so the edit is undone.
                newd = Double.parseDouble(newDestStr);
            } catch (NumberFormatException e) {
                return stripped;
            }

            // Upper limit on the resulting amount.
            if (newd > 9999999.99) {
                return stripped;
            }

            return null;

        }
    }


}
