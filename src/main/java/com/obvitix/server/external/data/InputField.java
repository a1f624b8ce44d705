/*
 * Holds one form field as an id from the FIELD_ID constants plus a string value. It is the element
 * type FormData serialises under "fieldlist".
 */
package com.obvitix.server.external.data;

import cn.trinea.android.common.util.JSONUtils;

import org.json.JSONObject;

public class InputField extends JSONData {
    
    /**
     * These fields are package-private so that FormData.addField can set them directly.
     */
    int fieldId;
    
    String fieldValue;
    
    public int getFieldId() {
        return fieldId;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public InputField() {
        super();
    }

    public InputField(String data) {
        super(data);
    }

    public InputField(JSONObject jsonObject) {
        super(jsonObject);
    }
    
    @Override
    public JSONObject getJSONObject() {
        JSONObject res = new JSONObject();
        putValue(res, "fieldId", fieldId);
        // A null value drops "fieldValue" from the output, while fieldId is always written.
        putValue(res, "fieldValue", fieldValue);
        return res;
    }

    @Override
    public void parseJSONObject(JSONObject jsonObject) {
        // A missing id becomes -1, which lies outside the FIELD_ID range that starts at 1.
        fieldId = JSONUtils.getInt(jsonObject, "fieldId", -1);
        fieldValue = JSONUtils.getString(jsonObject, "fieldValue", null);
    }

}
