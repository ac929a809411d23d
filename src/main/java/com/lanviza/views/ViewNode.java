/*
 * Builds a JSON object that describes one view. Each setter stores one property under a fixed key.
 * The constructor creates a children array, and addChild appends nested nodes to it. Every write
 * is wrapped so that a JSONException is logged instead of thrown, which leaves the node without
 * that key. isVisible and overlaps read the stored values back so a caller can decide whether a
 * node belongs in the tree, and both let a node pass when its values are missing.
 */
package com.lanviza.views;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.lanviza.LogTags;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON description of a view, holding its properties and its visible children.
 */
public class ViewNode extends JSONObject {
    /**
     * These key names are written into the JSON output, so renaming one changes the shape of the
     * produced document.
     */
    private static final String KEY_TEXT = "text";
    private static final String KEY_CHILDREN = "children";
    private static final String KEY_NAME = "name";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_VISIBILITY = "visibility";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_FOCUSABLE = "focusable";
    private static final String KEY_ALPHA = "alpha";
    private static final String KEY_ID = "id";
    private static final String KEY_CONTENT_DESCRIPTION = "contentDescription";

    /**
     * Maps the three View visibility constants to their names; any other int maps to null.
     */
    HashMap visibilityNames = new HashMap<Integer, String>() {
        {
            put(View.VISIBLE, "VISIBLE");
            put(View.GONE, "GONE");
            put(View.INVISIBLE, "INVISIBLE");
        }
    };

    /**
     * Seeds an empty children array so that addChild can always fetch it with getJSONArray.
     */
    public ViewNode() {
        super();
        try {
            this.put(KEY_CHILDREN, new JSONArray());
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setName(String name) {
        try {
            this.put(KEY_NAME, name);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setX(int x) {
        try {
            this.put(KEY_X, x);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setY(int y) {
        try {
            this.put(KEY_Y, y);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setWidth(int width) {
        try {
            this.put(KEY_WIDTH, width);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setHeight(int height) {
        try {
            this.put(KEY_HEIGHT, height);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setVisibility(int visibility) {
        try {
            // An unmapped visibility gives null, and JSONObject.put with a null value removes the
            // key, so isVisible then treats the node as having no visibility.
            this.put(KEY_VISIBILITY, visibilityNames.get(visibility));
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    /**
     * True for a stored "VISIBLE" in any letter case, or when no visibility is stored; "GONE" and
     * "INVISIBLE" give false.
     */
    public boolean isVisible() {
        boolean visible = false;

        try {
            String vis = this.getString(KEY_VISIBILITY);
            if (vis != null && vis.equalsIgnoreCase("VISIBLE")) {
                visible = true;
            }
        } catch (JSONException e) {
            // A node without a visibility value counts as visible
            visible = true;
        }

        return visible;
    }

    /**
     * Returns true when any of the four bounds is missing or unreadable, so a node without
     * geometry is never pruned by this test. Otherwise it builds the node's rectangle, so x=10,
     * y=20, width 100, height 50 gives (10,20)-(110,70), and tests it against rect.
     */
    public boolean overlaps(Rect rect) {
        try {
            if (!this.has(KEY_X) || !this.has(KEY_Y) || !this.has(KEY_WIDTH) || !this.has(KEY_HEIGHT)) {
                return true;
            }

            int x1 = this.getInt(KEY_X);
            int y1 = this.getInt(KEY_Y);
            int h = this.getInt(KEY_HEIGHT);
            int w = this.getInt(KEY_WIDTH);
            Rect r = new Rect(x1, y1, x1 + w, y1 + h);

            // Any one of the three tests is enough: the node inside rect, a shared area, or rect
            // inside the node.
            boolean overlaps = rect.contains(r);
            overlaps = overlaps || Rect.intersects(rect, r);
            overlaps = overlaps || r.contains(rect);

            return overlaps;
        } catch (JSONException e) {
            return true;
        }
    }

    public void setText(String text) {
        try {
            this.put(KEY_TEXT, text);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    /**
     * Appends to the stored array in place; the following put stores that same array under the key
     * again.
     */
    public void addChild(JSONObject child) {
        try {
            JSONArray children = this.getJSONArray(KEY_CHILDREN);
            children.put(child);
            this.put(KEY_CHILDREN, children);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setContentDescription(String description) {
        try {
            this.put(KEY_CONTENT_DESCRIPTION, description);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setId(int id) {
        try {
            this.put(KEY_ID, id);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setAlpha(float alpha) {
        try {
            this.put(KEY_ALPHA, alpha);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setFocusable(boolean focusable) {
        try {
            this.put(KEY_FOCUSABLE, focusable);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }

    public void setEnabled(boolean enabled) {
        try {
            this.put(KEY_ENABLED, enabled);
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "ViewNode error", e);
        }
    }
}
