/*
 * Parses a server reply of the form {code, message, result} and gives typed access to values
 * inside result. getFieldResult maps a FIELD_ID constant to the key it reads, while
 * getFieldJSONResult handles the one field that is a nested object. Serialising writes the same
 * three keys back out.
 */
package com.obvitix.server.external.data;

import cn.trinea.android.common.util.JSONUtils;

import com.obvitix.server.external.constants.Constants;

import org.json.JSONObject;

public class HttpBody extends JSONData {

    private int code;

    private String message;

    /**
     * The raw result object is kept as-is, and every field lookup below reads from it.
     */
    private JSONObject result;

    public HttpBody() {
        super();
    }

    public HttpBody(String data) {
        super(data);
    }

    public HttpBody(JSONObject jsonObject) {
        super(jsonObject);
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public JSONObject getHttpResult() {
        return result;
    }

    public void setHttpResult(JSONObject result) {
        this.result = result;
    }

    /**
     * Each field id maps to one result key, and the value comes back as a string. Ids without a
     * case, such as CONFIRM_PASSWORD, TYPE, CHANNEL, INFO, PHONE_ACCOUNT, EMAIL_ACCOUNT, BIND_ID
     * and CLIENT_ID, return null. For example, FIELD_ID_UID (10) reads "uid".
     */
    public String getFieldResult(int fieldId) {
        String value = null;
        switch (fieldId) {
            case Constants.FIELD_ID_ACCOUNT:
                value = JSONUtils.getString(result, "id", null);
                break;
            case Constants.FIELD_ID_NEW_ACCOUNT:
                value = JSONUtils.getString(result, "new_id", null);
                break;
            case Constants.FIELD_ID_PASSWORD:
                value = JSONUtils.getString(result, "pass", null);
                break;
            case Constants.FIELD_ID_NEW_PASSWORD:
                value = JSONUtils.getString(result, "new_pass", null);
                break;
            case Constants.FIELD_ID_CODE:
                value = JSONUtils.getString(result, "code", null);
                break;
            case Constants.FIELD_ID_NICKNAME:
                value = JSONUtils.getString(result, "calias", null);
                break;
            case Constants.FIELD_ID_UID:
                value = JSONUtils.getString(result, "uid", null);
                break;
            case Constants.FIELD_ID_TOKEN:
                value = JSONUtils.getString(result, "token", null);
                break;
            case Constants.FIELD_ID_GENDER:
                value = JSONUtils.getString(result, "gender", null);
                break;
            case Constants.FIELD_ID_BIRTHYEAR:
                value = JSONUtils.getString(result, "birthyear", null);
                break;
            case Constants.FIELD_ID_BIRTHMONTH:
                value = JSONUtils.getString(result, "birthmonth", null);
                break;
            case Constants.FIELD_ID_BIRTHDAY:
                value = JSONUtils.getString(result, "birthday", null);
                break;
            case Constants.FIELD_ID_BIRTHDAYSHOW:
                value = JSONUtils.getString(result, "birthdayshow", null);
                break;
            case Constants.FIELD_ID_PROVINCE:
                value = JSONUtils.getString(result, "province", null);
                break;
            case Constants.FIELD_ID_CITY:
                value = JSONUtils.getString(result, "city", null);
                break;
            case Constants.FIELD_ID_AREA:
                value = JSONUtils.getString(result, "area", null);
                break;
            case Constants.FIELD_ID_SIGNATURE:
                value = JSONUtils.getString(result, "signature", null);
                break;
            case Constants.FIELD_ID_LEWA_ACCESS_TOKEN:
                value = JSONUtils.getString(result, "access_token", null);
                break;
            case Constants.FIELD_ID_EXPIRES_IN:
                value = JSONUtils.getString(result, "expires_in", null);
                break;
            case Constants.FIELD_ID_REFRESH_TOKEN:
                value = JSONUtils.getString(result, "refresh_token", null);
                break;
            case Constants.FIELD_ID_SCOPE:
                value = JSONUtils.getString(result, "scope", null);
                break;
            // This reads "access_token", the same key as FIELD_ID_LEWA_ACCESS_TOKEN, so both ids
            // return the same value.
            case Constants.FIELD_ID_BIND_CODE:
                value = JSONUtils.getString(result, "access_token", null);
                break;
        }
        return value;
    }

    /**
     * Only FIELD_ID_INFO is handled, returning the "info" object. Every other id returns null.
     */
    public JSONObject getFieldJSONResult(int fieldId) {
        JSONObject object = null;
        switch (fieldId) {
            case Constants.FIELD_ID_INFO:
                object = JSONUtils.getJSONObject(result, "info", null);
                break;
        }
        return object;
    }
    
    @Override
    public void parseJSONObject(JSONObject jsonObject) {
        // A missing code falls back to RETURN_CODE_UNKNOW (1), so a reply without one counts as a
        // failure rather than OK. A missing message becomes "" rather than null.
        code = JSONUtils.getInt(jsonObject, "code", Constants.RETURN_CODE_UNKNOW);
        message = JSONUtils.getString(jsonObject, "message", "");
        result = JSONUtils.getJSONObject(jsonObject, "result", null);
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject res = new JSONObject();
        putValue(res, "code", code);
        putValue(res, "message", message);
        // A null result removes the key, so the output then carries only code and message.
        putValue(res, "result", result);
        return res;
    }
    
}
