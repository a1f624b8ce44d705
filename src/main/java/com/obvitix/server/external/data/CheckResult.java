/*
 * Plain holder filled through setters with no validation, so a new instance reads as not passed,
 * with code 0 and null text.
 */
package com.obvitix.server.external.data;

/**
 * Result of a local input check: whether it passed, its LOCAL_CHECK code and the message.
 */
public class CheckResult {
	private String text;
	private int code;
	private boolean pass;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public boolean isPass() {
		return pass;
	}

	public void setPass(boolean pass) {
		this.pass = pass;
	}
}
