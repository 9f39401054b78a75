package org.linphone.navigation;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Posts a JSON body to a URL and parses the JSON reply.
 */
public class JSONfunctions {

    /**
     * Returns the reply as a JSONObject, or null when the request or the parsing fails.
     */
    public static JSONObject postJSONfromURL(String url, JSONObject body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            return new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
