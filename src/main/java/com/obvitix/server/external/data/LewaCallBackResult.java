/*
 * Collects one result through setters. data is typed as Object, so a reader must cast it to the
 * kind of data the function produced.
 */
package com.obvitix.server.external.data;

import java.util.HashMap;
import java.util.Map;

/**
 * What a handler gets for an account request: the function name, the server's code and message,
 * the parsed data (user info, address list or access token) and the input fields the server
 * rejected, by field id.
 */
public class LewaCallBackResult {
	private String function;
	private int code;
	private String msg;
	private Object data;
	/**
	 * Starts empty and is never null. getErrorFields hands out this live map rather than a copy,
	 * so changes made through it show up here.
	 */
	private Map<Integer, String> errorFields = new HashMap<Integer, String>();

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Map<Integer, String> getErrorFields() {
		return errorFields;
	}

	/**
	 * Keeps one message per field id; adding an id that is already present replaces its earlier
	 * message.
	 */
	public void addErrorField(int fieldId, String message) {
		errorFields.put(fieldId, message);
	}
}
