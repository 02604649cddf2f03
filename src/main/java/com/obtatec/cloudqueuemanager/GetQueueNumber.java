/*
 * Sends a form-encoded POST to a queue server and returns the reply body as one string, or a short
 * message containing "failed". params[0] is the URL and params[1] the request body. The scheme
 * selects an HTTPS or a plain HTTP branch; both do the same steps, so a change to one usually
 * belongs in the other. Callers run it off the main thread, because it blocks on the network.
 */
package com.obtatec.cloudqueuemanager;

import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class GetQueueNumber {

    public String getQueNum(String[] params) {
        String result;
        try {
            URL setUrl = new URL(params[0]);
            String postData = params[1];

            // URLUtil looks only at the scheme prefix; a URL that is neither http nor https gets
            // "Http request failed" with no connection made.
            if (URLUtil.isHttpsUrl(params[0])) {
                HttpsURLConnection urlConnection = (HttpsURLConnection) setUrl.openConnection();

                // Older API levels use a custom socket factory backed by the platform trust store
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init((KeyStore) null);
                    X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                    NoSSLv3SocketFactory noSSLv3SocketFactory = new NoSSLv3SocketFactory(trustManager);
                    urlConnection.setSSLSocketFactory(noSSLv3SocketFactory);
                }
                urlConnection.setRequestMethod("POST");
                // Ten-second limits on connecting and on reading; a timeout throws and ends as
                // "URL Connection failed".
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setDoOutput(true);
                DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                // getBytes uses the platform default charset, and the body is sent exactly as
                // given, with no form encoding added here.
                dataOutputStream.write(postData.getBytes());

                //request
                dataOutputStream.flush();
                dataOutputStream.close();

                int responseCode = urlConnection.getResponseCode();
                Log.i("Https Response:", String.valueOf(responseCode));
                // Any status other than 200 returns "POST request failed" without reading the
                // body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line reply is joined into one line; a
                    // reply of "12\n" returns "12".
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();

                    return sb.toString();

                } else {
                    result = "POST request failed";
                    Log.i("Something went wrong ", result);
                }
            } else if (URLUtil.isHttpUrl(params[0])) {
                HttpURLConnection httpUrlConnection = (HttpURLConnection) setUrl.openConnection();
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setConnectTimeout(10000);
                httpUrlConnection.setReadTimeout(10000);
                httpUrlConnection.setDoOutput(true);
                DataOutputStream dataOutputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
                dataOutputStream.write(postData.getBytes());

                //request
                dataOutputStream.flush();
                dataOutputStream.close();

                int responseCode = httpUrlConnection.getResponseCode();
                Log.i("Http Response:", String.valueOf(responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();

                    return sb.toString();

                } else {
                    result = "POST request failed";
                    Log.i("Something went wrong ", result);
                }
            } else {
                result = "Http request failed";
                Log.i("Something went wrong ", result);
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or an unreachable host, becomes "URL
            // Connection failed", so exceptions never reach the caller.
            e.printStackTrace();
            result = "URL Connection failed";
            Log.i("Something went wrong ", result);
        }
        return result;
    }
}
