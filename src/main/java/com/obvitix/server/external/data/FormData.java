/*
 * Collects InputField entries in order and serialises them as an array under "fieldlist". Callers
 * build a request with addField, and received data is parsed back through the JSONData array
 * helpers.
 */
package com.obvitix.server.external.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FormData extends JSONData {
    
    List<InputField> fieldlist;
    
    public List<InputField> getFieldlist() {
        return fieldlist;
    }

    public void setFieldlist(List<InputField> fieldlist) {
        this.fieldlist = fieldlist;
    }

    public FormData() {
        super();
    }

    public FormData(String data) {
        super(data);
    }
    
    public FormData(JSONObject jsonObject) {
        super(jsonObject);
    }
    
    /**
     * Creates the list on first use. A repeated fieldId is appended as another entry rather than
     * replacing the earlier one, and insertion order is kept.
     */
    public void addField(int fieldId, String value) {
        if (fieldlist == null) fieldlist = new ArrayList<InputField>();
        InputField field = new InputField();
        field.fieldId = fieldId;
        field.fieldValue = value;
        fieldlist.add(field);
    }

    @Override
    public void parseJSONObject(JSONObject jsonObject) {
        // This replaces the whole list, discarding any fields added before, and leaves it null
        // when the key is absent.
        fieldlist = getJSONDataArray(jsonObject, "fieldlist", InputField.class);
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject res = new JSONObject();
        putJSONDataArray(res, "fieldlist", fieldlist);
        return res;
    }
    
}
