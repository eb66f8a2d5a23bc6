/*
 * Checks strings against fixed formats and attaches live validation to an EditText. The static
 * methods compile a pattern on each call and require the whole string to match. An instance wraps
 * one field. Each add method installs a text watcher that checks leniently while the user types,
 * and a focus listener that checks strictly when focus leaves, and both show or clear the field's
 * error through the showErrorMsg methods. watch records the watchers in the field's tag so that
 * clearTextWatcher can detach them later.
 */
package com.mivador.acsysmobile.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.mivador.acsysmobile.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {

    /**
     * Three letters then four digits, as in "ABC1234"; the lock form needs four letters.
     */
    static public String PATTERN_KEY_ID = "[A-Za-z]{3}[0-9]{4}";
    static public String PATTERN_LOCK_ID = "[A-Za-z]{4}[0-9]{4}";
    static public String PATTERN_PIN = "[0-9]{4}";
    static public String PATTERN_OTP = "[0-9]{6}";
    static public String PATTERN_EMAIL = "[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+";
    /**
     * One p or P then up to 50 digits, so "P" alone matches; the routine and incident forms use r
     * and t in the same way.
     */
    static public String PATTERN_TICKET = "[pP]{1}[0-9]{0,50}";
    static public String PATTERN_ROUTINE = "[rR]{1}[0-9]{0,50}";
    static public String PATTERN_INCIDENT = "[tT]{1}[0-9]{0,50}";
    //AB12345
    static public String PATTERN_TICKET_IAMS = "[A-Za-z]{2}[0-9]{0,50}";


    static public boolean isPasswordMeetRule(String str){
        // At least six characters with no whitespace, including a lower case letter, an upper case
        // letter, a digit and a symbol: "Abc1!x" passes and "Abc12x" fails. Unlike the other
        // checks there is no null guard, so str must not be null.
        Pattern regex = Pattern.compile("^(?=.*?[a-z])(?=.*?[A-Z])(?=.*?[0-9])(?=.*?[^a-zA-Z0-9])(?!.*[\\s]).{6,}$");

// To test a string:
        Matcher matcher = regex.matcher(str);
        return (matcher.matches());
    }

    static public boolean isLockSerialFormat(String str){
        if (str==null) return false;
        return Pattern.compile(PATTERN_LOCK_ID).matcher(str).matches();
    }

    static public boolean isTicketFormat(String str){
        if (str==null) return false;
        return Pattern.compile(PATTERN_TICKET).matcher(str).matches();
    }

    static public boolean isTicketFormatIAMS(String str){
        if (str==null) return false;
        return Pattern.compile(PATTERN_TICKET_IAMS).matcher(str).matches();
    }

    static public boolean isRoutineFormat(String str){
        if (str==null) return false;
        return Pattern.compile(PATTERN_ROUTINE).matcher(str).matches();
    }

    static public boolean isIncidentFormat(String str){
        if (str==null) return false;
        return Pattern.compile(PATTERN_INCIDENT).matcher(str).matches();
    }

    static public boolean isKeySerialFormat(String str){
        if (str==null) return false;
        return Pattern.compile(PATTERN_KEY_ID).matcher(str).matches();
    }
    static public boolean isPincodeFormat(String str){
        if (str==null) return false;
        return Pattern.compile(PATTERN_PIN).matcher(str).matches();
    }

    static public boolean isEmail(String str){
        if (str==null) return false;
        return Pattern.compile(PATTERN_EMAIL).matcher(str).matches();
    }

    static public boolean isOTP(String str){
        if (str==null) return false;
        return Pattern.compile(PATTERN_OTP).matcher(str).matches();
    }

    /**
     * The same whole-string match against a pattern the caller supplies; an invalid pattern makes
     * Pattern.compile throw PatternSyntaxException.
     */
    static public boolean isValidate(String str, String pattern){
        if (str==null) return false;
        return Pattern.compile(pattern).matcher(str).matches();
    }

    public EditText editText = null;

    public ValidationUtils(EditText editText){
        this.editText = editText;
    }

    /**
     * Calling this again adds another text watcher but replaces the focus listener, since a view
     * holds only one; the same holds across the other add methods.
     */
    public void addKeyIDTextWatcher(){
        this.editText.addTextChangedListener(watch(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final boolean checkVal = checkKeyIDPattern(s.toString(), false);
                if (!checkVal){
                    showErrorMsgInKeyIDField(true);
                }else{
                    showErrorMsgInKeyIDField(false);
                }
            }

        }));

        this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // Counts focus changes so that only the first event delivered, whether gain or loss,
            // is ignored.
            int skipAtFirst = 0;


            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    if (skipAtFirst !=0){
                        // On leaving the field the check is strict, so a short value such as "AB1"
                        // is flagged.
                        final boolean checkVal = checkKeyIDPattern(editText.getText().toString(), true);
                        if (!checkVal){
                            showErrorMsgInKeyIDField(true);
                        }else{
                            showErrorMsgInKeyIDField(false);
                        }
                    }
                }
                skipAtFirst++;
            }
        });
    }

    /**
     * While typing, anything under seven characters passes so that no error shows mid-entry: "AB1"
     * gives true and "ABC12345" gives false. immediate set to true applies the full pattern. str
     * must not be null.
     */
    public boolean checkKeyIDPattern(String str, boolean immediate){
        if (str.length()<7 && !immediate ) return true;
        return Pattern.compile(PATTERN_KEY_ID).matcher(str).matches();
    }

    /**
     * An empty field shows the empty-field message in place of the format message; false clears
     * any error.
     */
    public void showErrorMsgInKeyIDField(boolean showError){
        if (editText!=null && showError){
            if (isEmptyField()){
                showErrorMsgInEmptyField(true);
            }else{
                editText.setError(editText.getContext().getString(R.string.error_invalid_keyserial));
            }

        }else{
            editText.setError(null);
        }
    }

    public void addPinTextWatcher(){
        editText.addTextChangedListener(watch(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final boolean checkVal = checkPinPattern(s.toString(), false);
                if (!checkVal){
                    showErrorMsgInPinField(true);
                }else{
                    showErrorMsgInPinField(false);
                }
            }

        }));

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            int skipAtFirst = 0;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    if (skipAtFirst !=0){
                        final boolean checkVal = checkPinPattern(editText.getText().toString(), true);
                        if (!checkVal){
                            showErrorMsgInPinField(true);
                        }else{
                            showErrorMsgInPinField(false);
                        }
                    }
                }
                skipAtFirst++;
            }
        });
    }

    /**
     * The same lenient rule as checkKeyIDPattern with a length of four: "12" passes while typing
     * and "12a4" fails.
     */
    public boolean checkPinPattern(String str, boolean immediate){
        if (str.length()<4 && !immediate) return true;
        return Pattern.compile(PATTERN_PIN).matcher(str).matches();
    }

    public void showErrorMsgInPinField(boolean showError){
        if (editText!=null && showError){
            if (isEmptyField()){
                showErrorMsgInEmptyField(true);
            }else{
                editText.setError(editText.getContext().getString(R.string.error_invalid_pincode));
            }

        }else{
            editText.setError(null);
        }
    }


    /**
     * Checks only for emptiness, on every edit and on focus loss after the first focus event.
     */
    public void addEmptyTextWatcher(){
        this.editText.addTextChangedListener(watch(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isEmptyField()){
                    showErrorMsgInEmptyField(true);
                }else{
                    showErrorMsgInEmptyField(false);
                }
            }

        }));

        this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            int skipAtFirst = 0;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    if (skipAtFirst !=0){
                        if (isEmptyField()){
                            showErrorMsgInEmptyField(true);
                        }else{
                            showErrorMsgInEmptyField(false);
                        }
                    }
                }
                skipAtFirst++;
            }
        });
    }

    /**
     * Only length zero counts as empty, so a single space does not; a missing field counts as
     * empty.
     */
    public boolean isEmptyField(){
       if(editText!=null){

           return editText.getText().toString().length() == 0;
       }
       return true;
    }

    public void showErrorMsgInEmptyField(boolean isEmpty){
        if (editText!=null && isEmpty){
            editText.setError(editText.getContext().getString(R.string.error_empty_field));
        }else{
            editText.setError(null);
        }
    }

    /**
     * Keeps the watcher in the field's tag, so that clearTextWatcher can remove it.
     */
    TextWatcher watch(TextWatcher watcher){
        // Replaces any tag the field already had that is not a list, so the tag must not be used
        // for anything else.
        if (!(editText.getTag() instanceof ArrayList)) editText.setTag(new ArrayList<TextWatcher>());
        ((ArrayList<TextWatcher>) editText.getTag()).add(watcher);
        return watcher;
    }

    /**
     * Removes every recorded watcher, then clears the tag, the focus listener and the error.
     */
    static public void clearTextWatcher(EditText et){

        if (et!=null){
            if (et.getTag() instanceof ArrayList){
                for (Object watcher : (ArrayList<?>) et.getTag()) et.removeTextChangedListener((TextWatcher) watcher);
                et.setTag(null);
            }
            et.setOnFocusChangeListener(null);
            et.setError(null);
        }

    }


}
