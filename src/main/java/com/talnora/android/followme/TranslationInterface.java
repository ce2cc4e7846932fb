package com.talnora.android.followme;

public interface TranslationInterface {
	String getTranslation(String a0, String a1);
}
