package com.garvonor.tasks.backend;

import android.net.Uri;
import android.util.Log;

import com.garvonor.tasks.App;
import com.garvonor.tasks.IguanaData;
import com.garvonor.tasks.prefs.Preferences;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Client of the app's own servers. Each call blocks, so it runs off the main thread, and answers
 * the server's JSON object, or null when the call or its answer fails.
 */
public class GtiApiManager {
    private static final String TAG = "GtiApiManager";

    /** POSTs params as a form, or GETs when there are none. */
    public JSONObject sendRequest(String url, Map<String, String> params) {
        return send(url, params, null);
    }

    /** As sendRequest, on behalf of the user whose access token the credential holds. */
    public JSONObject sendRequestPrivileged(String url, Map<String, String> params, GoogleCredential credential) {
        return send(url, params, credential.getAccessToken());
    }

    private JSONObject send(String url, Map<String, String> params, String token) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(App.serverUrl(url)).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (params != null) {
                Uri.Builder form = new Uri.Builder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.appendQueryParameter(param.getKey(), param.getValue());
                }
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + " answered " + conn.getResponseCode());
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
            } finally {
                in.close();
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "Request to " + url + " failed", e);
            return null;
        } catch (JSONException e) {
            Log.e(TAG, "Request to " + url + " failed", e);
            return null;
        }
    }

    /** A random id made on first use and kept for as long as the app's data. */
    public synchronized String getDeviceId() {
        Preferences prefs = new Preferences(App.singleton);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).commit();
        }
        return id;
    }

    /** Tells the app's server about the user; data.registered records that it answered. */
    public void registerAccount(IguanaData data) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "android");
        params.put("email", data.email);
        params.put("user_id", data.userId);
        params.put("user_name", data.userName);
        params.put("device_id", getDeviceId());
        JSONObject result = sendRequest("https://registration.example/register.php", params);
        data.registered = result != null && !result.has("error");
    }
}
