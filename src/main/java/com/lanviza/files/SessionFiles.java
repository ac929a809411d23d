package com.lanviza.files;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.lifecycle.SessionModule;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.network.request.Request;
import com.lanviza.views.FileUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Sends the files an app adds to the service, for the session that is running. A relative path
 * is taken in the app's files folder.
 */
public class SessionFiles extends SessionModule {

    /**
     * Shared by all instances; configure has to run before any file can be sent.
     */
    private static String filesPath;
    private static EndpointClient client;
    private String sessionToken;

    public static void configure(String filesPath, EndpointClient client) {
        SessionFiles.filesPath = filesPath;
        SessionFiles.client = client;
    }

    @Override
    public void onSessionData(Context context, JSONObject sessionData) {
        // Null when the data has no sessionToken; files are then refused.
        sessionToken = sessionData.optString("sessionToken", null);
    }

    @Override
    public void onFile(File file) {
        if (client == null || sessionToken == null) {
            Log.d(LogTags.TAG, "Can't add file " + file + ", there is no session");
            return;
        }
        // A relative path such as logs/a.txt is taken under filesPath.
        File source = file.isAbsolute() ? file : new File(filesPath, file.getPath());
        try {
            Request request = new Request();
            request.put("sessionToken", sessionToken);
            request.put("name", source.getName());
            // Reads the whole file into memory and sends it Base64 encoded in one request.
            request.put("data", Base64.encodeToString(FileUtils.readBytes(source), Base64.NO_WRAP));
            // With a null callback nothing here sees the result.
            client.addFile(request, null);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Can't read file " + source, e);
        }
    }
}
