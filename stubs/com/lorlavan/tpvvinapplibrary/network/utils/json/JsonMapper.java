// Stand-in for the card-payment SDK's JsonMapper: an object to org.json through Gson, so that its
// @SerializedName keys are the JSON keys.
package com.lorlavan.tpvvinapplibrary.network.utils.json;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapper<T> {

    private final Class<T> type;

    public JsonMapper(Class<T> type) {
        this.type = type;
    }

    public JSONObject toJson(T object) throws JSONException {
        return new JSONObject(new Gson().toJson(object, type));
    }
}
