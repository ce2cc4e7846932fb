package com.talnora.android.followme.DataTypes;

/**
 * One entry of the theme's "variables" (see SyncEngine.getThemeVariables), e.g. a colour.
 */
public class ThemeVariable {
	public String value;

	public ThemeVariable(String value) {
		this.value = value;
	}
}
