// Stand-in for the com.ivory utility library: JSON and form-value helpers.
package com.ivory;

import com.google.gson.Gson;

import java.util.regex.Pattern;

public class Format {
    public static final Pattern EMAIL_PATTERN = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    public static String toJSON(Object o) {
        return new Gson().toJson(o);
    }

    public static class ValidationException extends Exception {
        public final int code;

        public ValidationException(int code) {
            super("validation error " + code);
            this.code = code;
        }
    }
}
