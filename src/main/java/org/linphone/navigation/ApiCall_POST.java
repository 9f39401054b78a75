/*
 * Sends a form-encoded POST on a background thread and passes the reply, parsed as JSON, to the
 * listener on the main thread. The arguments are positional: the URL, an int mode from 0 to 3, and
 * then strings whose meaning depends on the mode. The whole reply body is read into a string
 * before it is parsed. A failed request or a reply that is not JSON reaches the listener as null.
 */
package org.linphone.navigation;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCall_POST extends AsyncTask<Object, String, JSONObject> {
    private onTaskCompleted listener;
    public ApiCall_POST(onTaskCompleted listener) {
        this.listener = listener;
    }
    @Override
    protected JSONObject doInBackground(Object... obj) {
        // The system property is process-wide, so it applies to every HttpURLConnection in the
        // app, not only to this one.
        System.setProperty("http.keepAlive", "true");
        HttpURLConnection conn = null;
        JSONObject jsonObjres=null;
        String data = "";
        String response = "";
        BufferedReader reader = null;
        try {
            String url = (String) obj[0];
            // obj[1] must be a boxed Integer; null or another type throws here, and the catch
            // below turns that into a null result.
            int val = (int) obj[1];
            if (val == 0) {
                String actionId = (String) obj[2];
                String msisdn = (String) obj[3];
                // URLEncoder uses form encoding, so an msisdn of "+1 23" with actionId "7" gives
                // the body "msisdn=%2B1+23&actionId=7".
                data = URLEncoder.encode("msisdn", "UTF-8") + "=" + URLEncoder.encode(msisdn, "UTF-8");
                data += "&" + URLEncoder.encode("actionId", "UTF-8") + "=" + URLEncoder.encode(actionId, "UTF-8");
            } else if (val == 1) {
                String actionId = (String) obj[2];
                String msisdn = (String) obj[3];
                String otp = (String) obj[4];
                data = URLEncoder.encode("msisdn", "UTF-8") + "=" + URLEncoder.encode(msisdn, "UTF-8");
                data += "&" + URLEncoder.encode("actionId", "UTF-8") + "=" + URLEncoder.encode(actionId, "UTF-8");
                data += "&" + URLEncoder.encode("otp", "UTF-8") + "=" + URLEncoder.encode(otp, "UTF-8");
            } else if (val == 2) {
                // Mode 2 builds exactly the same body as mode 0. Any mode other than 0 to 3 leaves
                // data empty, so an empty body is posted.
                String actionId = (String) obj[2];
                String msisdn = (String) obj[3];
                data = URLEncoder.encode("msisdn", "UTF-8") + "=" + URLEncoder.encode(msisdn, "UTF-8");
                data += "&" + URLEncoder.encode("actionId", "UTF-8") + "=" + URLEncoder.encode(actionId, "UTF-8");
            } else if (val == 3) {
                // For 3, obj[3] goes out as both subscriberId and userId, and the voucher as pin.
                String actionId = (String) obj[2];
                String subscriberId = (String) obj[3];
                String voucherno = (String) obj[4];
                String password = (String) obj[5];
                data = URLEncoder.encode("subscriberId", "UTF-8") + "=" + URLEncoder.encode(subscriberId, "UTF-8");
                data += "&" + URLEncoder.encode("actionId", "UTF-8") + "=" + URLEncoder.encode(actionId, "UTF-8");
                data += "&" + URLEncoder.encode("pin", "UTF-8") + "=" + URLEncoder.encode(voucherno, "UTF-8");
                data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
                data += "&" + URLEncoder.encode("userId", "UTF-8") + "=" + URLEncoder.encode(subscriberId, "UTF-8");

            }
            URL urlres = new URL(url);
            conn = (HttpURLConnection) urlres.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            // Asking for the status code sends the request. getInputStream then throws for a 4xx
            // or 5xx status, so an error reply gives null instead of its body.
            conn.getResponseCode();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line gets a newline appended, which JSON parsing ignores.
                sb.append(line + "\n");
            }
            response = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Errors while closing are swallowed so they cannot replace a reply that was already
            // read.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception ex) {

            }
        }
        // response starts as an empty string and stays empty on failure. JSONObject rejects an
        // empty string, so that case also ends with a null result.
        if (response != null) {
            try {
                jsonObjres = new JSONObject(response);
            } catch (JSONException e) {
                jsonObjres=null;
                e.printStackTrace();
            }
        }
        return jsonObjres;
    }

    protected void onPostExecute(JSONObject jsonObject) {
        listener.completed(jsonObject);
        super.onPostExecute(jsonObject);
    }

}
