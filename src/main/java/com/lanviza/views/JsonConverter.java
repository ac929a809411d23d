/*
 * Converts Java collections and Android Bundles into org.json values. mapToJsonObject and
 * bundleToJsonObject call each other, and themselves, for nested Maps and Bundles, and both turn
 * nested Lists into JSONArrays. Other values go into the JSON object unchanged.
 */
package com.lanviza.views;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {

    /**
     * Returns null for a null set. Elements are added in the set's iteration order without
     * conversion.
     */
    public static JSONArray setToJsonArray(Set set) {

        if(set == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        Iterator iterator = set.iterator();

        while (iterator.hasNext()) {
            jsonArray.put(iterator.next());
        }

        return jsonArray;

    }

    /**
     * Elements are added as they are, so a Map or Bundle inside the list is not converted.
     */
    public static JSONArray listToJsonArray(List list) {

        JSONArray jsonArray = new JSONArray();
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            jsonArray.put(iterator.next());
        }

        return jsonArray;

    }

    /**
     * Every key must be a String, or the cast throws ClassCastException. A null value removes the
     * key, because JSONObject.put with null drops the mapping, so null entries are absent from the
     * output.
     */
    public static JSONObject mapToJsonObject(Map map) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        Iterator iterator = map.keySet().iterator();

        while (iterator.hasNext()) {

            String key = (String) iterator.next();
            Object obj = map.get(key);

            if (obj instanceof List) {
                obj = listToJsonArray((List) obj);
            } else if (obj instanceof Map) {
                obj = mapToJsonObject((Map) obj);
            } else if (obj instanceof Bundle) {
                obj = bundleToJsonObject((Bundle) obj);
            }

            jsonObject.put(key, obj);

        }

        return jsonObject;

    }

    /**
     * Returns null for a null bundle; nested values follow the same rules as in mapToJsonObject.
     */
    public static JSONObject bundleToJsonObject(Bundle bundle) throws JSONException {

        if (bundle == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        Iterator iterator = bundle.keySet().iterator();

        while (iterator.hasNext()) {

            String key = (String) iterator.next();
            Object obj = bundle.get(key);

            if (obj instanceof List) {
                obj = listToJsonArray((List) obj);
            } else if (obj instanceof Map) {
                obj = mapToJsonObject((Map) obj);
            } else if (obj instanceof Bundle) {
                obj = bundleToJsonObject((Bundle) obj);
            }

            jsonObject.put(key, obj);

        }

        return jsonObject;

    }

}
