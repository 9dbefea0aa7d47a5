/*
 * Extends React Native's text input manager with a decimalCount prop that limits how many digits
 * may follow the decimal point. It also overrides maxLength so that changing the length filter
 * leaves the decimal filter in place. Both props edit the same filter array: each one replaces its
 * own filter type where present, or appends it, and leaves the other filters alone. The decimal
 * filter first lets only signed decimal characters through and then rejects edits that would put
 * more than decimalCount digits after the point.
 */
package com.valradex.mobile;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.textinput.ReactEditText;
import com.facebook.react.views.textinput.ReactTextInputManager;

import java.util.LinkedList;

public class MyEditTextManager extends ReactTextInputManager {

    @ReactProp(name = "decimalCount")
    public void setDecimalCount(ReactEditText reactEditText, Integer decimalCount) {
        // A null value leaves the filters unchanged, so removing the prop keeps any decimal filter
        // already added.
        if (decimalCount == null) {
            return;
        }

        InputFilter[] currentFilters = reactEditText.getFilters();
        InputFilter[] newFilters = currentFilters;
        if (currentFilters.length > 0) {
            boolean replaced = false;
            for (int i = 0; i < currentFilters.length; i++) {
                if (currentFilters[i] instanceof  MyEditTextInputFilter) {
                    // newFilters is the same array that getFilters returned, so replacement
                    // happens in place before it is passed back to setFilters.
                    newFilters[i] = new MyEditTextInputFilter(decimalCount);
                    replaced = true;
                }
            }

            if (!replaced) {
                // Add a new decimal filter to those that already exist.
                newFilters = new InputFilter[currentFilters.length + 1];
                System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
                newFilters[currentFilters.length] = new MyEditTextInputFilter(decimalCount);
            }
        } else {
            newFilters = new InputFilter[1];
            newFilters[0] = new MyEditTextInputFilter(decimalCount);
        }

        reactEditText.setFilters(newFilters);

    }

    @Override
    public void setMaxLength(ReactEditText view, Integer maxLength) {
        InputFilter[] currentFilters = view.getFilters();
        // Starts empty, so clearing the length filter from a list that holds only length filters
        // leaves no filters.
        InputFilter[] newFilters = new InputFilter[0];

        // clear max length
        if (maxLength == null) {
            if (currentFilters.length > 0) {
                LinkedList<InputFilter> list = new LinkedList<>();
                for (int i = 0; i < currentFilters.length; i++) {
                    // Only set the new filter to the list if it's not the "length" filter.
                    if (!(currentFilters[i] instanceof InputFilter.LengthFilter)) {
                        list.add(currentFilters[i]);
                    }
                }

                if (!list.isEmpty()) {
                    newFilters = list.toArray(new InputFilter[list.size()]);
                }
            }
        } else {
            if (currentFilters.length > 0) {
                newFilters = currentFilters;
                boolean replaced = false;
                for (int i = 0; i < currentFilters.length; i++) {
                    if (currentFilters[i] instanceof InputFilter.LengthFilter) {
                        newFilters[i] = new InputFilter.LengthFilter(maxLength);
                        replaced = true;
                    }
                }

                if (!replaced) {
                    // Add a new max length filter to those that already exist.
                    newFilters = new InputFilter[currentFilters.length + 1];
                    System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
                    newFilters[currentFilters.length] = new InputFilter.LengthFilter(maxLength);
                }
            } else {
                newFilters = new InputFilter[1];
                newFilters[0] = new InputFilter.LengthFilter(maxLength);
            }
        }

        view.setFilters(newFilters);
    }

    /**
     * With sign and decimal enabled, the digit listener admits only digits, a minus sign and a
     * point; filter adds the decimal-count rule on top.
     */
    private class MyEditTextInputFilter extends DigitsKeyListener {
        private final int decimalCounts;

        // 限制EditText可输入的字符
        MyEditTextInputFilter(int decimalCount) {
            super(true, true);
            decimalCounts = decimalCount;
        }

        @Override
        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {

            // The digit filter drops disallowed characters first; a non-null result replaces the
            // source below.
            CharSequence keyFilter = super.filter(source, start, end, dest, dstart, dend);

            // An edit whose source equals the current text skips the decimal checks.
            if (source.toString().equals(dest.toString())) {
                return keyFilter;
            }

            if (keyFilter != null) {
                start = 0;
                end = keyFilter.length();
                source = keyFilter;
            }

            int inputLength = end - start;

            // Deletions have empty input and always pass.
            if (inputLength == 0) {
                return source;
            }

            // A point typed at the start becomes "0.", and one typed after a lone minus does too,
            // so "-" becomes "-0.".
            if (source.toString().equals(".") && dstart == 0) {
                return "0.";
            }

            if (source.toString().equals(".") && dest.toString().equals("-") && dstart == 1) {
                return "0.";
            }

            if (source.toString().equals("0.00") && dstart == 0) {
                return "0.00";
            }

            // While the text is just "0", anything except a point is rejected, wherever it is
            // inserted, so "0" cannot become "05" or "50".
            if (!source.toString().equals(".") && dest.toString().equals("0")) {
                return "";
            }

            int destLength = dest.length();

            int index;
            // Looks for a point before the cursor; if there is none, index ends equal to dstart.
            for (index = 0; index < dstart; index ++) {
                if (dest.charAt(index) == '.') {
                    break;
                }
            }

            if (index < dstart) {
                // Digits after the existing point would be destLength - (index+1) + inputLength.
                // With a limit of 2, typing "3" after "1.2" gives 3 - 2 + 1 = 2, which is allowed;
                // one more digit gives 3 and is rejected.
                return destLength - (index + 1) + inputLength > decimalCounts ? "" : new SpannableStringBuilder(source, start, end);
            } else {
                // Otherwise looks for a point in the inserted text; if there is none, index stays
                // at end.
                index = end;
                for (int i = start; i < end; i ++) {
                    if (source.charAt(i) =='.') {
                        index = i;
                        break;
                    }
                }

                if (index < end) {
                    // Counts the inserted digits after the new point plus the text after the edit.
                    // With a limit of 2, typing "." at position 3 of "123456" gives 3 + 0 = 3,
                    // which is rejected.
                    return (destLength - dend) + (end - (index + 1)) > decimalCounts ? "" : new SpannableStringBuilder(source, start, end);
                } else {
                    // No point before the cursor or in the input, so the input is accepted as it
                    // is.
                    return new SpannableStringBuilder(source, start, end);
                }
            }

        }
    }

}
