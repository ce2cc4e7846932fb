package com.talnora.android.followme.DataTypes;

public class ThemeVariable {
	public String value;
}
