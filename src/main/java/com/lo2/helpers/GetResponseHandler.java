package com.lo2.helpers;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * GetResponseHandler handles JSON API responses for HTTP-GET requests.
 */
final class GetResponseHandler extends BasicResponseHandler {

    /**
     * The handleResponse method returns the contents of the HTTP response for an HTTP-GET.
     *
     * @param response an HttpResponse object
     * @return A String containing the contents of the response
     */
    @Override
    public String handleResponse(final HttpResponse response) throws IOException {
        Log.d(AppConfig.TAG, "HTTP-GET STREAM:");
        InputStream in = response.getEntity().getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder responseBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            Log.d(AppConfig.TAG, line);
            responseBuilder.append(line).append("\n");
        }
        Log.d(AppConfig.TAG, responseBuilder.toString());
        Log.d(AppConfig.TAG, response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
        // Return full string representation of GET response
        return responseBuilder.toString();
    }

}
