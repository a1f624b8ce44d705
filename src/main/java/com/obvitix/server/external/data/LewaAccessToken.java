/*
 * Plain holder for four token strings set one by one. Only access_token and expires_in can be read
 * back through getters, and nothing here checks or parses any of them.
 */
package com.obvitix.server.external.data;

/**
 * An access token granted to a client app; expires_in is kept as the server's text.
 */
public class LewaAccessToken {
	private String access_token;
	private String expires_in;
	private String refresh_token;
	private String scope;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(String expires_in) {
		this.expires_in = expires_in;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
