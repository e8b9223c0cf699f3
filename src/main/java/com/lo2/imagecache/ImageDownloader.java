package com.lo2.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.ImageUtils;
import com.lo2.messenger.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * A simple subclass of {@link ImageResizer} that fetches images from S3
 * through signed URLs.
 */
public class ImageDownloader extends ImageResizer {

    /**
     * These are static, so each new ImageDownloader replaces the client and bucket used by every
     * caller, including the static downloadToFile. They stay null until one is constructed.
     */
    private static AmazonS3Client s3Client;
    private static String bucketName;


    /**
     * Initialize providing a single target image size (used for both width and
     * height).
     */
    public ImageDownloader(Context context, int imageSize) {
        super(context, imageSize);
        initFetcher(context);
    }

    private void initFetcher(Context context) {
        // A missing connection only produces a toast and a log entry. Initialization continues
        // anyway.
        checkConnection(context);
        bucketName = context.getString(AppConfig.getBucketResId());
        s3Client = new AmazonS3Client(new BasicAWSCredentials(context.getString(R.string.aws_access_ID),
                context.getString(R.string.aws_secret_key)));
        ImageUtils.useS3Endpoint(context, s3Client);
    }

    /**
     * Simple network connection check.
     *
     * @param context
     */
    private void checkConnection(Context context) {
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            Toast.makeText(context, "No network connection found.", Toast.LENGTH_LONG).show();
            Log.e("ImageFetcher", "checkConnection - no connection found");
        }
    }

    /**
     * Downloads the image to the disk cache and loads it from there.
     *
     * @param data The image URL
     * @return The loaded bitmap
     */
    private Bitmap processBitmap(String data) {
        File file = downloadToFile(context,data);
        return ImageUtils.loadRotatedBitmap(this.context, file, reqWidth);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        return processBitmap(String.valueOf(data));
    }

    /**
     * Download the image into the disk cache and return the file, or null if
     * the download failed.
     */
    public static File downloadToFile(Context context, String urlString) {
        // Opens its own 10 MB (10485760 bytes) cache in the "http" directory, separate from any
        // ImageCache instance. Returns the file on success, and null on a signing failure or
        // IOException.
        final DiskCache diskCache = DiskCache.open(context, DiskCache.getDiskCacheDir(context, "http"),
                10485760L);
        final File cacheFile;
        // Strip any query parameters
        final String[] slice = urlString.split("\\?");
        String trimmedUrl = slice[0];
        String key = URLDecoder.decode(trimmedUrl);
        // The URL is decoded and everything up to the S3 endpoint and bucket is dropped. For
        // example, ".../bucket/photos/a%20b.jpg?X=1" becomes "photos/a b.jpg", which serves as
        // both the cache key and the S3 object key.
        String s3Host = context.getString(R.string.s3_endpoint) + "/" + bucketName + "/";
        int index = key.indexOf(s3Host);

        // Use the object path after the S3 host as the key
        if (index != -1) {
            key = key.substring(index + s3Host.length());
        }


        cacheFile = new File(diskCache.getFilePath(key));

        // A cache hit returns the existing file without contacting S3.
        if (diskCache.containsKey(key)) {
            return cacheFile;
        } else {
            BitmapUtils.initialize();
        }
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        URL url;

        try {
            ResponseHeaderOverrides override = new ResponseHeaderOverrides();
            override.setContentType("image/jpeg");


            GeneratePresignedUrlRequest generatePresignedUrlRequest =
                    new GeneratePresignedUrlRequest(bucketName, key);
            generatePresignedUrlRequest.setResponseHeaders(override);
            url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
            if (url == null) {
                Log.e("ImageFetcher", "Failed to sign image.");
                return null;
            }
            urlConnection = (HttpURLConnection) url.openConnection();
            final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);

            out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }

            return cacheFile;
        } catch (final IOException e) {
            Log.e("ImageFetcher", "Error in downloadBitmap - " + e);
        } finally {
            // Runs on every exit path, including the early return when signing fails, so the
            // connection and output stream are always released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (final IOException e) {
                Log.e("ImageFetcher", "Error in downloadBitmap - " + e);
            }
        }
        return null;
    }

}
