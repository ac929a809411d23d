/*
 * Walks Android view hierarchies recursively. It gives debug text dumps, searches by class,
 * class-name prefix or id, containment and root lookups, point hit tests, and ViewNode tree
 * building. In the tree-building path, buildTree turns each window root into a ViewNode through
 * buildNode. Children rejected by the ViewFilter are skipped with their subtrees, and nodes that
 * are not visible or lie off the screen rectangle are pruned. Text of unfiltered, non-password
 * TextViews on screen is gathered into the caller's set, while filtered or password text is stored
 * masked. generateId hands out view ids, with its own counter on older platform versions.
 */
package com.lanviza.views;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanviza.screenshot.ViewFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewTreeUtils {
    /**
     * Writes one line per view, indented by `indent` spaces: class, id, screen position, measured
     * size and flags. It then recurses into each child with 4 more spaces, so depth shows as
     * indentation.
     */
    private static String describeView(View view, int indent) {
        StringBuilder b = new StringBuilder(32);
        while (b.length() < indent) {
            b.append(' ');
        }
        b.append(view.getClass().toString());
        b.append(" #");
        b.append(view.getId());
        b.append(' ');
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        String extra = "";
        if (view instanceof TextView) {
            extra = " TextView.text='" + ((TextView) view).getText() + "'";
        }
        if (view.willNotCacheDrawing()) {
            extra += " willNotCacheDrawing";
        }
        if (view.willNotDraw()) {
            extra += " willNotDraw";
        }
        if (view.getVisibility() != View.VISIBLE) {
            extra += " visibility=" + view.getVisibility();
        }
        if (!view.isShown()) {
            extra += " !isShown";
        }
        // The type markers go straight into the builder, ahead of the position and size, while the
        // flags gathered in extra are appended after them.
        if (view instanceof GLSurfaceView) {
            b.append(" GLSurfaceView");
        }
        if (view instanceof SurfaceView) {
            b.append(" SurfaceView");
            // Matches on the package prefix of the concrete class name only.
            if (view.getClass().getName().startsWith("maps.")) {
                b.append(" GoogleMaps");
            }
        }
        // The version check comes first, so the TextureView test is only reached on API 14 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && view instanceof TextureView) {
            b.append(" TextureView");
        }
        b.append(" (" + loc[0] + "," + loc[1] + " " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight() + ")" + extra);
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            b.append(" url: ");
            b.append(webView.getUrl());
        }
        b.append("\n");
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                b.append(describeView(g.getChildAt(i), indent + 4));
            }
        }
        return b.toString();
    }

    public static String describeTree(View view) {
        return describeView(view, 0);
    }

    /**
     * Returns an empty list when the view is not shown. Otherwise the list holds the view's class
     * name and, for a group, one more element: a list with, for each shown child, either its class
     * name (leaf) or a full describeTree dump (group).
     */
    public static List visibleClassNames(View view) {
        List<Object> names = new ArrayList<Object>();
        if (view.isShown()) {
            names.add(view.getClass().getName());
            if (view instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) view;
                ArrayList<String> childNames = new ArrayList<String>();
                for (int i = 0; i < g.getChildCount(); i++) {
                    View child = g.getChildAt(i);
                    if (child.isShown()) {
                        if (child instanceof ViewGroup) {
                            childNames.add(describeTree(child));
                        } else {
                            childNames.add(child.getClass().getName());
                        }
                    }
                }
                names.add(childNames);
            }
        }
        return names;
    }

    /**
     * Pre-order walk that adds every view, the starting view included, that is an instance of
     * clazz; `out` is filled and returned.
     */
    private static List collectByClass(View view, Class clazz, List out) {
        if (clazz.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            int count = g.getChildCount();
            for (int i = 0; i < count; i++) {
                collectByClass(g.getChildAt(i), clazz, out);
            }
        }
        return out;
    }

    public static List findByClass(View view, Class clazz) {
        return collectByClass(view, clazz, new ArrayList());
    }

    /**
     * Compares against the fully qualified class name, so a package name works as a prefix.
     */
    private static List collectByClassPrefix(View view, String prefix, List out) {
        if (view.getClass().getName().startsWith(prefix)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            int count = g.getChildCount();
            for (int i = 0; i < count; i++) {
                collectByClassPrefix(g.getChildAt(i), prefix, out);
            }
        }
        return out;
    }

    public static List findByClassPrefix(View view, String prefix) {
        return collectByClassPrefix(view, prefix, new ArrayList());
    }

    /**
     * Finds the view among its parent's children by identity and returns 0 when no child matches,
     * the same value as for the first child. The parent must be a ViewGroup, because of the cast.
     */
    public static int indexInParent(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            if (parent.getChildAt(i) == view) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Depth-first search by identity that stops at the first match.
     */
    public static boolean containsView(View root, View needle) {
        if (root == needle) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            int count = g.getChildCount();
            for (int i = 0; i < count; i++) {
                if (containsView(g.getChildAt(i), needle)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Follows getRootView until a view is its own root, or until getRootView returns null.
     */
    public static View getRootOf(View view) {
        View current;
        for (current = view; current.getRootView() != null && current != current.getRootView(); current = current.getRootView()) {
        }
        return current;
    }

    /**
     * Collects every view in the subtree with an equal id, in pre-order; an id of View.NO_ID
     * matches every view that has no id.
     */
    public static List findById(View root, int id) {
        ArrayList result = new ArrayList();
        collectById(root, id, result);
        return result;
    }

    private static List collectById(View view, int id, List out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectById(g.getChildAt(i), id, out);
            }
        }
        return out;
    }

    /**
     * The returned "app" node is sized to the screen and gets one child per root that is visible
     * and overlaps the screen. A root whose build throws is skipped, so the other windows are
     * still included. `texts` is filled as a side effect of the walk.
     */
    public static ViewNode buildTree(List roots, ViewFilter filter, int screenW, int screenH, Set texts) {
        Rect screenRect = new Rect(0, 0, screenW, screenH);
        ViewNode appNode = new ViewNode();
        appNode.setName("app");
        appNode.setWidth(screenW);
        appNode.setHeight(screenH);

        for (View root : (List<View>) roots) {
            try {
                ViewNode child = buildNode(root, filter, screenRect, texts);
                if (isNodeOnScreen(child, screenRect)) {
                    appNode.addChild(child);
                }
            } catch (Exception e) {
            }
        }

        return appNode;
    }

    private static ViewNode buildNode(View view, ViewFilter filter, Rect rect, Set texts) {
        ViewNode currentNode = new ViewNode();
        currentNode.setName(view.getClass().toString());
        currentNode.setVisibility(view.getVisibility());

        int[] loc = new int[2];
        // Screen coordinates are stored so they compare directly with the screen rectangle, which
        // starts at (0,0).
        view.getLocationOnScreen(loc);
        currentNode.setX(loc[0]);
        currentNode.setY(loc[1]);
        currentNode.setWidth(view.getMeasuredWidth());
        currentNode.setHeight(view.getMeasuredHeight());
        // A null content description is stored as an empty string.
        currentNode.setContentDescription(view.getContentDescription() == null ? "" : view.getContentDescription().toString());
        currentNode.setId(view.getId());

        // View.getAlpha() exists from API 14 on; older devices report full opacity
        currentNode.setAlpha(Build.VERSION.SDK_INT >= 14 ? view.getAlpha() : 1);
        currentNode.setFocusable(view.isFocusable());

        currentNode.setEnabled(view.isEnabled());

        // Filtered or password fields get the fixed mask "*****" as their text and never add
        // anything to texts.
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            boolean isPassword = isPassword(tv);
            if (filter.shouldHide(view) || isPassword) {
                currentNode.setText("*****");
            } else {
                currentNode.setText(tv.getText() == null ? "" : tv.getText().toString());
                // The on-screen test here uses only the visibility and bounds already set on this
                // node; no children have been added yet.
                if (tv.getText() != null && isNodeOnScreen(currentNode, rect)) {
                    texts.add(tv.getText().toString());
                }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                // A filtered child is skipped together with its whole subtree. A filtered TextView
                // reached as a root still appears, with masked text.
                if (filter.shouldHide(v)) continue;
                ViewNode n = buildNode(v, filter, rect, texts);
                // A child that is not visible or lies off screen is dropped along with everything
                // below it.
                if (isNodeOnScreen(n, rect)) {
                    currentNode.addChild(n);
                }
            }
        }

        return currentNode;
    }

    private static boolean isNodeOnScreen(ViewNode n, Rect rect) {
        return n.isVisible() && n.overlaps(rect);
    }

    /**
     * Bounds are half-open. For a view at (0,0) with width 100, x=99 is inside and x=100 is not.
     */
    private static boolean containsPoint(View view, int x, int y) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        if (x < loc[0] || y < loc[1]) {
            return false;
        }
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        if (x < loc[0] + width && y < loc[1] + height) {
            return true;
        }
        return false;
    }

    /**
     * Descends into the first child, in index order, whose bounds contain the point, and returns
     * the deepest such view. It returns null only when root itself does not contain the point.
     * Children are tested by bounds alone, not by visibility.
     */
    public static View hitTest(View root, int x, int y) {
        if (!containsPoint(root, x, y)) {
            return null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            int count = g.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = g.getChildAt(i);
                if (containsPoint(child, x, y)) {
                    return hitTest(child, x, y);
                }
            }
        }
        return root;
    }

    /**
     * Text passwords have both bits 0x80 and 0x01 of the input type set; number passwords are
     * class 0x02 with variation 0x10.
     */
    private static boolean isPassword(TextView tv) {
        return (tv.getInputType() & 0x81) == 0x81 || (tv.getInputType() & 0xfff) == 0x12;
    }

    /**
     * Prefers non-empty TextView text, then a non-empty content description; empty strings count
     * as absent, so the result is null or non-empty. A password's text is never given.
     */
    public static String getViewText(View view) {
        if (view == null) {
            return null;
        }
        CharSequence text = null;
        if (view instanceof TextView) {
            text = ((TextView) view).getText();
            // Because && binds tighter than ||, the text is dropped when it is empty or when the
            // field is a password of any length, and the content description is tried next.
            if (text != null && text.length() == 0 || isPassword((TextView) view)) {
                text = null;
            }
        }
        if (text == null) {
            text = view.getContentDescription();
            if (text != null && text.length() == 0) {
                text = null;
            }
        }
        return text == null ? null : text.toString();
    }

    /**
     * Counter shared by all threads for generateId on older versions; it starts at 1.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Below API 17, the method returns the current counter value and advances it with
     * compare-and-set, retrying when another thread moved the counter in between. After 0x00FFFFFF
     * it wraps: returning 0x00FFFFFF sets the counter back to 1. API 17 and above use
     * View.generateViewId.
     */
    public static int generateId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int id;
            do {
                id = idCounter.get();
                int newId = id + 1;
                if (newId > 0x00FFFFFF) {
                    newId = 1;
                }
                if (idCounter.compareAndSet(id, newId)) {
                    break;
                }
            } while (true);
            return id;
        } else {
            return View.generateViewId();
        }
    }
}
