/*
 * Contract for a typed record with an id and a URL that can be written to and filled from JSON.
 */
package com.zenravex.unitube.interfaces;

import org.json.JSONObject;

public interface DataModelInterface {
    void setType(int type);
    int getType();
    void setId(String id);
    String getId();
    void setUrl(String url);
    String getUrl();
    String toJson();
    void fromJson(JSONObject object);
}
