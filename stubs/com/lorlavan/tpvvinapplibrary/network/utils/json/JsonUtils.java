// Stand-in for the card-payment SDK's JsonUtils: the maps of a gateway request to and from JSON.
package com.lorlavan.tpvvinapplibrary.network.utils.json;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class JsonUtils {

    /**
     * The parameters as a JSON object, its UTF-8 text in Base64 (no line breaks). No digest is
     * made here; NoSuchAlgorithmException is declared because SignatureRequest handles it.
     */
    public static String encodeParameters(HashMap<String, String> parameters) throws JSONException, UnsupportedEncodingException, NoSuchAlgorithmException {
        return Base64.encodeToString(toJson(parameters).toString().getBytes("UTF-8"), Base64.NO_WRAP);
    }

    public static JSONObject toJson(HashMap<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * A JSON object's members as text: {"A": true} gives A = "true".
     */
    public static Map<String, String> toMap(String json) {
        return new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }
}
