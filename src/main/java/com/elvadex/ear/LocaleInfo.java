/*
 * Holds a display language name paired with its Locale.
 */
package com.elvadex.ear;

import java.util.Locale;

public class LocaleInfo  {
    public String lang;
    public Locale locale;

    LocaleInfo(String langName, Locale loc) {
        lang = langName;
        locale = loc;
    }
}
