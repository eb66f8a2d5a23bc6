package com.mivador.acsysmobile.utils;

import android.graphics.Typeface;
import android.widget.EditText;

/**
 * A password field draws its hint in a monospace font; this gives the hint the normal font.
 */
public class EditViewUtils {

    public static void changePasswordHintStyle(EditText editText) {
        if (editText != null) {
            editText.setTypeface(Typeface.DEFAULT);
        }
    }
}
