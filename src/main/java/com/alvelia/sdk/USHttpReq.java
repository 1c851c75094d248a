/*
 * Helpers for the SDK's form posts. md5 gives a 32-digit lower-case hex digest, genUrlString
 * form-encodes a map, and doRequest posts that body with 5 second timeouts and returns the UTF-8
 * reply through readText. isNetworkConnected reports whether the active network is connected.
 */
package com.alvelia.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

/*
 * 网络请求
 */
class USHttpReq {
    /**
     * Milliseconds, used for both the connect and the read timeout in doRequest.
     */
    private static final int TIMEOUT = 5000;

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger with signum 1 reads the digest as unsigned, and %032x pads with leading
            // zeros, so a digest whose first byte is 0x0a still prints as 0a and the result is
            // always 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String genUrlString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs come out in the map's iteration order, which a HashMap does not fix. An empty
            // map gives an empty string.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are each encoded, so {"a b": "1&2"} becomes a+b=1%262, and an &
                // inside a value can't split a pair.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static String doRequest(String url, Map<String, String> params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(genUrlString(params).getBytes("UTF-8"));
            // The body is written and closed before getResponseCode, which sends the request and
            // waits for the reply.
            out.close();
            int code = conn.getResponseCode();
            // Any status other than 200, even another 2xx, is thrown as an IOException naming the
            // code and URL.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            return readText(conn.getInputStream());
        } finally {
            // Runs on success and on any exception, so the connection is released either way.
            conn.disconnect();
        }
    }

    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 only at the end of the stream, and only the n bytes actually read
            // are copied, so a short last read adds no padding.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Closes the stream it was handed, so callers give up ownership and must not read it
            // afterwards.
            in.close();
        }
    }
}
