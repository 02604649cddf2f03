/*
 * Fetches queue data as JSON from a server's "/queue/json" path with HTTP Basic authentication as
 * user "admin" and the given password, returning the body, or "failed" on any exception. params[0]
 * is the host, with or without an http or https prefix, and params[1] is the password.
 */
package com.obtatec.cloudqueuemanager;

import android.util.Base64;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class ImportQueue {
    public String getQueueData(String[] params) {
        String result;
        try {
            String host = params[0];
            String scheme = "http://";
            if (host.startsWith("http://")) {
                host = host.substring(7);
            } else if (host.startsWith("https://")) {
                host = host.substring(8);
                scheme = "https://";
            }
            String pass = params[1];
            String getQueueUrl = scheme + host + "/queue/json";

            String userCredentials = "admin:" + pass;

            // NO_WRAP keeps the encoded credentials on one line, as a header value must be.
            byte[] base64Auth = Base64.encode(userCredentials.getBytes(), Base64.NO_WRAP);
            String strBase64 = new String(base64Auth);

            URL setUrl = new URL(getQueueUrl);
            URLConnection conn = setUrl.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("Authorization", "Basic " + strBase64);
            InputStream in = conn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            int inputStreamData;
            char[] inputBuffer = new char[1024];
            StringBuilder stringBuilder = new StringBuilder();

            // read returns -1 at end of stream, which ends the loop; each pass appends only the
            // characters actually read.
            while ((inputStreamData = inputStreamReader.read(inputBuffer)) > 0) {
                stringBuilder.append(inputBuffer, 0, inputStreamData);
            }
            inputStreamReader.close();
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = "failed";
        }
        return result;
    }
}
