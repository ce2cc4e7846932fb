package com.talnora.android.followme.Template;

public class Template {
	public Template(String a0) { }
	public void assign(String a0, String a1) { }
	public String out() { return null; }
	public void parse(String a0) { }
}
