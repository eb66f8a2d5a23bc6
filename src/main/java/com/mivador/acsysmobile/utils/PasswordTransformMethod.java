/*
 * getTransformation returns a view of the text in which every character reads as the mask
 * character, while its length follows the source.
 */
package com.mivador.acsysmobile.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Hides a password field's text behind the given character.
 */
public class PasswordTransformMethod extends PasswordTransformationMethod {

    final char mask;

    public PasswordTransformMethod(char mask) {
        this.mask = mask;
    }

    @Override
    public CharSequence getTransformation(final CharSequence source, View view) {
        // The wrapper asks source for its length on each call instead of copying it, so the field
        // stays in step as the user types.
        return new CharSequence() {
            public int length() {
                return source.length();
            }

            public char charAt(int index) {
                return mask;
            }

            // Sub-sequences come from toString, so they are mask characters too: for source "abc"
            // and mask '*', subSequence(0, 2) is "**".
            public CharSequence subSequence(int start, int end) {
                return toString().subSequence(start, end);
            }

            @Override
            public String toString() {
                char[] chars = new char[length()];
                java.util.Arrays.fill(chars, mask);
                return new String(chars);
            }
        };
    }
}
