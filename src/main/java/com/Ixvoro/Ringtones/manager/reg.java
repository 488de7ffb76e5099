package com.Ixvoro.Ringtones.manager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class reg {

    /**
     * The first match of regex in text, or "" when there is none.
     */
    public static String getBack(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group() : "";
    }
}
