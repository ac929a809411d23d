package com.lanviza.userdata;

import android.content.Context;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.lifecycle.Session;
import com.lanviza.lifecycle.SessionModule;
import com.lanviza.network.request.Callback;
import com.lanviza.network.request.Request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the user id and attributes for a session and replays them to the event queue and to the
 * identify endpoint.
 */
public class UserData extends SessionModule {

    public static final int MAX_KEY_LENGTH = 64;
    public static final int MAX_VALUE_LENGTH = 1024;
    public static final int MAX_ATTRIBUTE_COUNT = 64;
    private static final String EMAIL_KEY = "email";
    private final Session session;
    private HashMap attributes = new HashMap();
    private String userId = null;
    private boolean pendingSend = true;
    /**
     * setCorrelationId can only be called once
     */
    private boolean correlationIdSet = false;

    public UserData(Session session) {
        this.session = session;
    }

    /**
     * Adds an attribute to current user.
     *
     * @param name  Attribute name
     * @param value Attribute value
     * @return True if set, false otherwise
     */
    public boolean setAttribute(String name, String value) {
        if (name == null || value == null) {
            Log.w(LogTags.TAG, "setAttribute will not accepts null key or value");
            return false;
        }

        // At most 64 attributes are kept. A 64-char name or a 1024-char value passes, but 65 or
        // 1025 is rejected. The size check runs first, so once 64 are stored even updating an
        // existing name returns false.
        if ((attributes.size() >= MAX_ATTRIBUTE_COUNT) || (name.length() > MAX_KEY_LENGTH) || (value.length() > MAX_VALUE_LENGTH)) {
            return false;
        }

        // Only a new name or a changed value is stored and queued. Repeating the same value
        // returns false and queues nothing.
        if (!attributes.containsKey(name) || ((String) attributes.get(name)).compareTo(value) != 0) {
            attributes.put(name, value);
            // Before the session starts the value is only stored, and onSessionData queues it
            // later with the rest.
            if (session.isActive()) {
                // 20 is the attribute event type
                session.getEventLogger().addEventWithData(20, name, value);
            }
            return true;
        }

        return false;
    }

    /**
     * Associate the current user with an id
     *
     * @param id user id
     */
    public void setUserId(String id) {
        // Setting pendingSend here forces a new identify call even if one was already sent for an
        // earlier id.
        pendingSend = true;
        userId = id;
        sendUserData();
    }

    /**
     * Gets the current associated id
     *
     * @return user id
     */
    public String getUserId() {
        return userId;
    }

    public Map getAttributes() {
        return attributes;
    }

    public String buildIdentifyRequest() {
        Object email = attributes.get(EMAIL_KEY);
        Object correlationId = userId;

        // Returns null when there is neither an email attribute nor a user id. Otherwise
        // pendingSend is cleared, so sendUserData skips the same data until setUserId is called
        // again.
        if (email != null || userId != null) {
            try {
                pendingSend = false;
                JSONObject obj = new JSONObject();
                obj.put(EMAIL_KEY, email);
                obj.put("correlationId", correlationId);
                return obj.toString();
            } catch (JSONException e) {
                Log.e(LogTags.TAG, "Could not serialize identify request");
                return null;
            }
        }

        return null;
    }

    public void setCorrelationId(String id, Map attributes) {

        // attributes can't be null
        if (attributes == null)
          return;

        // Only the first call does anything
        if (correlationIdSet) {
          Log.i(LogTags.TAG, "LanviZa.setCorrelationId() function can be called only once, Please use LanviZa.setUserId() or LanviZa.setAttribute() instead");
          return;
        }

        // From now on, upcoming calls will not execute the code below
        correlationIdSet = true;

        // Loop through all attributes
        for (Object entryObj : attributes.entrySet()) {

            Map.Entry entry = (Map.Entry) entryObj;

            // Check if we got a Serializable object
            if (entry.getValue() instanceof Serializable) {
                // Set the attribute
                setAttribute((String) entry.getKey(), entry.getValue().toString());
            }
        }

        // A null or empty id leaves the current user id unchanged, while the attributes above
        // still apply.
        if (id != null && !id.isEmpty()) {
            setUserId(id);
        }
    }

    @Override
    public void onSessionData(Context ctx, JSONObject obj) {
        // Identify goes first, then every stored attribute is queued again, including ones already
        // queued while the session ran.
        sendUserData();
        Iterator<Map.Entry<String, String>> iter = attributes.entrySet().iterator();
        Map.Entry<String, String> tempData;
        while (iter.hasNext()) {
            tempData = iter.next();
            session.getEventLogger().addEventWithData(20,
                    tempData.getKey(),
                    tempData.getValue());
        }

    }

    public String toString() {
        return "UserId: " + getUserId() + "\nattributes: " + attributes.toString();
    }

    private void sendUserData() {
        // Sends only when a change is pending, a user id exists and the session has started.
        if (!pendingSend || getUserId() == null || !session.isActive()) return;

        String correlationId = getUserId();
        Object email = attributes.get(EMAIL_KEY);

        Log.d(LogTags.TAG, "sendUserData: " + correlationId);

        try {
            JSONObject obj = new JSONObject();
            obj.put(EMAIL_KEY, email);
            obj.put("correlationId", correlationId);

            Request request = new Request();
            request.put("data", obj.toString());
            request.put("sessionToken", session.getRecorder().getSessionId());

            session.getClient().identify(request, new Callback());
            pendingSend = false;
        } catch (Throwable e) {
            Log.d(LogTags.TAG, "sendUserData Throwable ", e);
        }
    }

}
