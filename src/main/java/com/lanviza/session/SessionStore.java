/*
 * Keeps the project, build and endpoint read from a JSON config, together with options and tester
 * credentials stored in the private "lanviza.preferences" shared preferences. The constructor
 * loads stored values first, and any options or credentials in the json then replace and persist
 * them. Stored options are only reused when the build id saved with them matches the current one.
 * The store also keeps a per-install id and previous session tokens, and sends a session-end
 * request.
 */
package com.lanviza.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.network.client.EndpointClient;
import com.lanviza.network.request.Callback;
import com.lanviza.network.request.Request;
import com.lanviza.util.AppEnvironment;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about the current tester, project, build and server,
 * kept in shared preferences.
 */
public class SessionStore {

	private static final String SESSION_FILE_NAME = "lanviza_session.json";

	public static final String PREFERENCES_NAME = "lanviza.preferences";

	private final int projectId;
	private final int buildId;
	private final String serverEndpoint;
	private final String apiKey;
	private final String deviceId;

	private int testerId = 0;
	private String secret = "";
	private String options;

	private final SharedPreferences preferences;

	public SessionStore(Context context, JSONObject json, String apiKey) throws JSONException {
		this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Missing keys give -1 for project and build and "" for the endpoint.
		this.projectId = json.optInt("project", -1);
		this.buildId = json.optInt("build", -1);
		this.serverEndpoint = json.optString("serverEndpoint", "");
		this.apiKey = apiKey;
		this.deviceId = AppEnvironment.getDeviceId(context);

		// buildId must already be assigned here, because loadStoredOptions compares the stored
		// build id against it.
		options = loadStoredOptions();

		if (json.has("options")) {
			options = json.getString("options");
			// saveOptions also records the current build id, so these options are accepted by
			// later instances on the same build.
			saveOptions(options);
		}

		// Stored credentials are used unless the json has new ones.
		testerId = preferences.getInt("testerId", 0);
		// Defaults are 0 and "" when nothing has been stored.
		secret = preferences.getString("secret", "");

		if (json.has("credentials")) {
			// getInt and getString throw JSONException when testerId or secret is absent, and that
			// exception escapes the constructor.
			JSONObject credentials = json.getJSONObject("credentials");
			testerId = credentials.getInt("testerId");
			secret = credentials.getString("secret");
			saveCredentials(testerId, secret);
		}
	}

	private String loadStoredOptions() {
		SharedPreferences preferences = getPreferences();
		int optionsBuildId = preferences.getInt("buildId", -1);

		// -1 means no build id was ever stored. Example: stored 12 and current 12 returns the
		// stored options, while a current build of 13 gives null.
		if (optionsBuildId != -1 && optionsBuildId == buildId) {
			return preferences.getString("options", null);
		}
		return null;
	}

	public void saveCredentials(int testerId, String secret) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt("testerId", testerId);
		editor.putString("secret", secret);
		// commit writes synchronously before returning.
		editor.commit();
	}

	public void saveOptions(String options) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString("options", options);
		editor.putInt("buildId", buildId);
		editor.commit();
	}

	public String getOptions() {
		return options;
	}

	/**
	 * Options are a comma-separated string matched exactly, with no trimming. For "a, b", the
	 * second entry is " b", so containsOption("b") is false.
	 */
	public boolean containsOption(String option) {
		String options = getOptions();
		if (options == null) {
			return false;
		}
		String[] opts = options.split(",");
		if (opts != null) {
			for (String opt : opts) {
				if (opt.equals(option))
					return true;
			}
		}
		return false;
	}

	public int getProjectId() {
		return projectId;
	}

	public int getBuildId() {
		return buildId;
	}

	public int getTesterId() {
		return testerId;
	}

	public String getSecret() {
		return secret;
	}

	public String getServerEndpoint() {
		return serverEndpoint;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * A random id made on first use and kept, so it names this install of the app.
	 */
	public String getInstallId() {
		String installId = getPreferences().getString("installId", null);
		// The first call makes a random UUID and stores it. Later calls, on this or any other
		// instance, return the stored value until the preferences are cleared.
		if (installId == null) {
			installId = UUID.randomUUID().toString();
			getPreferences().edit().putString("installId", installId).commit();
		}
		return installId;
	}


	private SharedPreferences getPreferences() {
		return preferences;
	}

	public void sendSessionEnd(String sessionToken) {
		EndpointClient client = new EndpointClient(apiKey);
		Request request = new Request();
		request.put("sessionToken", sessionToken);
		// The end time is the current time in milliseconds, as a string.
		request.put("endTime", String.valueOf(System.currentTimeMillis()));
		client.endSession(request, new Callback());
	}

	public String popPreviousSessionToken(String crashSessionToken) {
		String sessionKey = "previousSessionToken";
		// Uses the same key rule as savePreviousSessionToken: "previousSessionToken", plus the
		// crash token when one is given.
		if (crashSessionToken != null) {
			sessionKey += crashSessionToken;
		}
		String ret = getPreferences().getString(sessionKey, null);

		SharedPreferences.Editor editor = getPreferences().edit();
		// Reading removes the entry, so a second call with the same key returns null.
		editor.remove(sessionKey);
		editor.commit();

		return ret;
	}

	public void savePreviousSessionToken(String sessionToken, String crashSessionToken) {
		String sessionKey;
		if (crashSessionToken != null) {
			sessionKey = "previousSessionToken" + crashSessionToken;
		} else {
			sessionKey = "previousSessionToken";
		}

		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(sessionKey, sessionToken);
		editor.commit();
	}

	public int getStoredBuildId() {
		// Shares the "buildId" key with saveOptions, so setStoredBuildId changes which stored
		// options a later loadStoredOptions accepts.
		return getPreferences().getInt("buildId", -1);
	}

	public void setStoredBuildId(int buildId) {
		SharedPreferences.Editor storePrefs = getPreferences().edit();
		storePrefs.putInt("buildId", buildId);
		storePrefs.commit();
	}
}
