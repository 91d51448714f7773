/*
 * Static helpers for plain HTTP: open a HEAD or GET connection with an optional If-None-Match ETag
 * header, read a response body into one string, and check whether the active network is connected.
 * The open methods only configure the request; the connection is made when the caller reads from
 * it, for example through readResponse.
 */
package com.brivirel.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivirel.helpmore.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkUtils {
    /**
     * Joins the lines with their line breaks stripped, so a multi-line body comes back as a single
     * line. Any exception is printed, and the text read so far is returned, which is empty if
     * nothing was read.
     */
    public static String readResponse(HttpURLConnection connection) {
        String result = "";
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                result += line;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static HttpURLConnection openHeadConnection(String urlString, String etag) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // Replaces any default Accept-Encoding request, so the server is asked for an
            // unencoded body.
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestMethod("HEAD");
            // etag must be non-null. An empty etag sends no If-None-Match header; a matching one
            // lets the server answer 304 Not Modified.
            if (etag.length() > 0) {
                connection.setRequestProperty("If-None-Match", etag);
            }
        } catch (IOException e) {
            e.printStackTrace();
            connection = null;
        }
        return connection;
    }

    public static HttpURLConnection openGetConnection(String urlString, String etag) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // Same setup as openHeadConnection but with GET, so the response has a body to read.
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestMethod("GET");
            if (etag.length() > 0) {
                connection.setRequestProperty("If-None-Match", etag);
            }
        } catch (IOException e) {
            e.printStackTrace();
            connection = null;
        }
        return connection;
    }

    public static boolean isNetworkAvailable() {
        // Requires AppConfig to hold a non-null context.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) AppConfig.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is false rather than an exception.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
