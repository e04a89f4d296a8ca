package com.example.multilanguagedemo;

/**
 * Told when the user picks another language.
 */
public interface LanguageInterface {
    void languageChanged();
}
