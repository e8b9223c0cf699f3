package com.lo2.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lo2.identity.TwyxtPrefs;
import com.lo2.list.TaskList;
import com.lo2.message.MessageType;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;

import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * AppConfig is a utility class with convenience methods that provide functionality commonly used
 * throughout the application.
 */
public class AppConfig {
    static final String TAG = AppConfig.class.getSimpleName();

    /**
     * Issues a synchronous HTTP-GET with null parameters.
     *
     * @param URL a String representing the API endpoint
     * @return a String containing the HTTP response, or null if there was an error
     */
    public static String httpGet(String URL){
        return httpGet(URL, null);
    }

    /**
     * Issues a synchronous HTTP-GET with the given parameters.
     *
     * @param URL a String representing the API endpoint
     * @param params a List<NameValuePair> containing the required HTTP parameters for the request
     * @return a String containing the HTTP response, or null if there was an error
     */
    public static String httpGet(String URL, List<NameValuePair> params){
        String api_response = null;
        if(params != null) {
            if(params.size() > 0)
                URL += "?";
            for(int i = 0; i < params.size(); i++) {
                NameValuePair nvp = params.get(i);
                URL += URLEncoder.encode(nvp.getName()) + "=" + URLEncoder.encode(nvp.getValue()) + (i == params.size() - 1 ? "" : "&");
            }
        }
        try {
            // create URI target and HttpClient config
            Log.d(TAG, "GET: " + URL);
            HttpGet httpget = new HttpGet(new URI(URL));
            httpget.setHeader("Content-type", "application/x-www-form-urlencoded");
            httpget.setHeader("Accept", "application/json");
            httpget.setHeader("Accept-Language", Locale.getDefault().getLanguage());
            Header[] headers = httpget.getAllHeaders();
            for(Header header : headers)
                Log.d(TAG, "[Header] " + header.toString());
            HttpClient httpclient = createHttpClient();
            try {
                // response handler
                GetResponseHandler responseHandler = new GetResponseHandler();
                // make request and wait for response
                api_response = httpclient.execute(httpget, responseHandler);
            } finally {
                // properly close connection and release resources
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Exception e){
            Log.e(TAG, "GET error: " + e);
        }
        return api_response;
    }

    /**
     * Issues a synchronous HTTP-POST with the given request body parameters.
     *
     * @param URL a String representing the API endpoint, which must include any required HTTP
     *            parameters
     *
     * @param params a List<NameValuePair> containing the request body parameters
     * @return a String containing the HTTP response, or null if there was an error
     */
    public static String httpPost(String URL, List<NameValuePair> params){
        String api_response = null;
        try {
            Log.d(TAG, "POST: " + URL);
            // create HttpClient target and HttpPost parameters
            HttpClient httpclient = createHttpClient();
            try {
                HttpPost httppost = new HttpPost(URL);
                httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Accept-Language", Locale.getDefault().getLanguage());
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                Header[] headers = httppost.getAllHeaders();
                for(Header header : headers)
                    Log.d(TAG, "[Header] " + header.toString());
                for(NameValuePair param : params)
                    Log.d(TAG, "[Param] " + param.getName() + " : " + param.getValue());
                // response handler
                PostResponseHandler responseHandler = new PostResponseHandler();
                // make request and wait for response
                api_response = httpclient.execute(httppost, responseHandler);
            } finally {
                // properly close connection and release resources
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Exception e){
            Log.e(TAG, "POST error: " + e);
            e.printStackTrace();
        }
        return api_response;
    }

    /**
     * Issues a synchronous HTTP-PUT with the given form parameters, answered as httpPost is.
     *
     * @return a String containing the HTTP response, or null if there was an error
     */
    public static String httpPut(String URL, List<NameValuePair> params){
        String api_response = null;
        try {
            Log.d(TAG, "PUT: " + URL);
            HttpClient httpclient = createHttpClient();
            try {
                HttpPut httpput = new HttpPut(URL);
                httpput.setHeader("Content-type", "application/x-www-form-urlencoded");
                httpput.setHeader("Accept", "application/json");
                httpput.setHeader("Accept-Language", Locale.getDefault().getLanguage());
                httpput.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                api_response = httpclient.execute(httpput, new PostResponseHandler());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Exception e){
            Log.e(TAG, "PUT error: " + e);
        }
        return api_response;
    }

    /**
     * Returns the host resource for the current environment.
     *
     * @return an Integer representation of the R resource
     */
    public static int getHostResId(ApiKeys apiKeys){
        return getHostResId(apiKeys, com.lo2.base.AppConfig.ENVIRONMENT);
    }

    /**
     * Returns the host resource for the given environment; XMPP falls back to the production host
     * for PREPROD and PROD.
     */
    public static int getHostResId(ApiKeys apiKeys, BuildType env){
        int hostId = R.string.xmpp_host_prod;
        switch (env){
            case LOCAL:
                if(apiKeys == ApiKeys.XMPP)
                    hostId = R.string.xmpp_host_local;
                else
                    hostId = R.string.api_host_local;
                break;
            case DEV:
                if(apiKeys == ApiKeys.XMPP)
                    hostId = R.string.xmpp_host_dev;
                else
                    hostId = R.string.api_host_dev;
                break;
            case STAGING:
                if(apiKeys == ApiKeys.XMPP)
                    hostId = R.string.xmpp_host_staging;
                else
                    hostId = R.string.api_host_staging;
                break;
            case PREPROD:
                if(apiKeys != ApiKeys.XMPP)
                    hostId = R.string.api_host_preprod;
               break;
            case PROD:
                if(apiKeys != ApiKeys.XMPP)
                    hostId = R.string.api_host_prod;
                break;
            default:
                if(apiKeys == ApiKeys.XMPP)
                    hostId = R.string.xmpp_host_dev;
                else
                    hostId = R.string.api_host_dev;
        }
        return hostId;
    }

    /**
     * Returns the bucket resource for the current environment.
     *
     * @return an Integer representation of the R resource holding the bucket name
     */
    public static int getBucketResId(){
        return getBucketResId(com.lo2.base.AppConfig.ENVIRONMENT);
    }

    public static int getBucketResId(BuildType env){
        int bucketId = R.string.s3_bucket_dev;
        switch (env){
            case DEV:
                bucketId = R.string.s3_bucket_dev;
                break;
            case STAGING:
                bucketId = R.string.s3_bucket_staging;
                break;
            case PREPROD:
            case PROD:
                bucketId = R.string.s3_bucket_prod;
                break;
            default:
                bucketId = R.string.s3_bucket_dev;
        }
        return bucketId;
    }

    public static HttpClient createHttpClient(){
        HttpClient http_client = new DefaultHttpClient();
        return http_client;
    }

    /**
     * Publishes a TODO payload without tasks or message body.
     */
    public static void sendPushNotification(Context context, String message){
        sendPushNotification(context, message, null, null);
    }

    /**
     * Broadcasts a TODO payload on the notification channel and sends a push notification on the
     * push channel.
     */
    public static void sendPushNotification(Context context, String message,
                                            TaskList tasks, String messageBody){
    	String subject = FeedItemType.TODO.name();
        Intent intent = new Intent(PubnubService.ACTION_PUBLISH)
                .putExtra("jsonBody", message)
                .putExtra("payloadType", subject)
                .putExtra("publishChannel", PubnubChannel.NOTIF_CHANNEL.channelName);
        context.sendBroadcast(intent);
        String pushMessage = MessageCodec.buildPushNotification(MessageType.TODO, messageBody, tasks,
                                             TwyxtPrefs.getUserFirstNameOrDefault(context), context);
        TwyxtApi.sendPush(TwyxtPrefs.getUserEmail(context), TwyxtPrefs.getAccessToken(context), 
        				  pushMessage, PubnubChannel.PUSH_CHANNEL.channelName, new ResponseCallback());
    }
    
    public static void broadcastMessage(Context context, String message, FeedItemType subject){
    	Intent intent = new Intent(PubnubService.ACTION_PUBLISH)
        .putExtra("jsonBody", message)
        .putExtra("payloadType", subject.name())
        .putExtra("publishChannel", PubnubChannel.NOTIF_CHANNEL.channelName);
    	context.sendBroadcast(intent);
    }
}
