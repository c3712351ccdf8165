/*
 * Looks up an auto-registration token on the server address stored in the preferences store, and
 * opens the registration screen with the returned details. The token is URL-encoded into a
 * "/v1/get/" path. getJSON fetches and parses the reply. The endpoint and the identifier and TCP
 * port under "props" become the registration extras. Any failure ends the handling quietly after
 * logging.
 */
package com.obmelio.android.tracker.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.obmelio.android.tracker.GlobalApplication;
import com.obmelio.android.tracker.RegistrationScreen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoRegistrationService extends IntentService {
    private final String logTag = "AutoRegistrationService";

    public AutoRegistrationService() {
        super("AutoRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            Log.d(logTag, "Received auto registration token");
            // Intents with any other action are received and logged but otherwise ignored.
            if("com.obmelio.android.tracker.action.AUTOREGISTER_TRACKER".equals(action)) {
                final String token = intent.getStringExtra("AUTOREGISTER_TOKEN");

                try {
                    JSONObject crsData;
                    String crsAddress = ((GlobalApplication) getApplicationContext()).getPreferencesStore().getCrsAddress();
                    // Uri.encode escapes characters reserved in a URL, so the token stays a single
                    // path segment.
                    crsData = this.getJSON(crsAddress + "/v1/get/" + Uri.encode(token));

                    // A null result covers non-200/201 replies as well as network and parse
                    // errors, all of which getJSON has already logged.
                    if (crsData == null) {
                        return;
                    }

                    // getJSONObject, getString and getInt throw JSONException when a key is
                    // missing, which skips to the catch below. The check after them therefore
                    // catches empty strings and a port of 0.
                    JSONObject tokenProps = crsData.getJSONObject("props");
                    String endpoint = crsData.getString("endpoint");
                    String identifier = tokenProps.getString("identifier");
                    int port = tokenProps.getInt("tcpPort");

                    // Abort if missing a vital field
                    if (endpoint == null || endpoint.isEmpty() || identifier == null || identifier.isEmpty() || port == 0) {
                        Log.d(logTag,"The Crs data was missing a vital property");
                        return;
                    }

                    // Do registration
                    Intent registrationIntent = new Intent(this, RegistrationScreen.class);
                    // These extras use the same keys as the SMS registration path in
                    // AppCommandHandlerService, so RegistrationScreen handles both the same way.
                    registrationIntent.putExtra("IP_ADDRESS", endpoint);
                    registrationIntent.putExtra("PORT_NUMBER", port);
                    registrationIntent.putExtra("REGISTRATION_KEY", identifier);
                    registrationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(registrationIntent);
                } catch (JSONException e) {
                    Log.e(logTag, null, e);
                }
            }
        }
    }

    /**
     * Sends a GET request and returns the body parsed as a JSON object for status 200 or 201. Any
     * other status, any I/O or URL error, or a body that isn't a JSON object returns null after
     * logging.
     */
    public JSONObject getJSON(String requestUrl) {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-length", "0");
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            // Both connect and read time out after 10 seconds, so a slow server can't block the
            // worker thread for longer than that per phase.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            int status = conn.getResponseCode();

            //retrieve data from server
            switch (status) {
                case 200:
                case 201:
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // The newlines added back between lines are whitespace to the JSON parser
                        // and don't change the result.
                        sb.append(line + "\n");
                    }
                    br.close();
                    return new JSONObject(sb.toString());
                default:
                    return null;
            }
        } catch (MalformedURLException ex) {
            Log.e(logTag, null, ex);
        } catch (IOException ex) {
            Log.e(logTag, null, ex);
        } catch (JSONException e) {
            Log.e(logTag, null, e);
        } finally {
            // finally runs on every path, the early returns included, so the connection is
            // released whether parsing worked or not.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                    Log.e(logTag, null, ex);
                }
            }
        }

        return null;
    }
}
