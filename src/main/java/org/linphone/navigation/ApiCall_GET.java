/*
 * Runs an HTTP GET on a background thread and hands the HTTP status code to the listener on the
 * main thread. doInBackground expects the URL string as its first argument and allows 60 seconds
 * each to connect and to wait for data.
 */
package org.linphone.navigation;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApiCall_GET extends AsyncTask<Object, String, Integer> {

    private onTaskCompleted listener;

    public ApiCall_GET(onTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Object... obj) {

        HttpGet httpGet;
        HttpResponse response;
        String urls = (String) obj[0];
        // The result stays 0 when any exception is thrown, and no real HTTP status is 0, so the
        // listener can read 0 as a failed request.
        int responseCode=0;
        try {
            httpGet = new HttpGet(urls);

            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 60000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 60000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            response = httpClient.execute(httpGet);
            responseCode=response.getStatusLine().getStatusCode();
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    protected void onPostExecute(Integer rescode) {
        // The listener runs on the main thread and must not be null.
        listener.completed(rescode);
        super.onPostExecute(rescode);

    }
}
