package app.android.telemedi.co.telemedico.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a card number grouped by four digits, e.g. "4242 4242 4242 4242", as it is typed.
 */
public class FourDigitCardFormatWatcher implements TextWatcher {

    private static final char SPACE = ' ';

    /**
     * Set while this watcher rewrites the text, so its own changes are not formatted again.
     */
    private boolean formatting = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        StringBuilder grouped = new StringBuilder();
        int digits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Non-digits, including spaces the user typed, are dropped and then re-inserted in
            // their places.
            if (Character.isDigit(c)) {
                // A space goes before the 5th, 9th and 13th digits, never after the last one.
                if (digits > 0 && digits % 4 == 0) {
                    grouped.append(SPACE);
                }
                grouped.append(c);
                digits++;
            }
        }
        // Text that is already grouped is left untouched.
        if (!grouped.toString().equals(s.toString())) {
            // replace() calls this watcher again straight away. The flag makes that inner call
            // return at once.
            formatting = true;
            s.replace(0, s.length(), grouped);
            formatting = false;
        }
    }
}
