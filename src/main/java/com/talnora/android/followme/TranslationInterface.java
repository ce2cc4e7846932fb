package com.talnora.android.followme;

/**
 * A screen showing one item whose fields may be translated: gives the translated value of a field
 * of that item, or defaultValue when there is none.
 */
public interface TranslationInterface {
	String getTranslation(String fieldName, String defaultValue);
}
