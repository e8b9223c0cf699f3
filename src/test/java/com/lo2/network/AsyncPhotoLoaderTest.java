package com.lo2.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.lo2.fragments.PhotoGalleryFragment;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.ImageUtils;
import com.lo2.messenger.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import localserver.S3Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncPhotoLoaderTest {
    private static final String USER = "22222222-aaaa-4bbb-8ccc-000000000001";
    private static final String PARTNER = "22222222-aaaa-4bbb-8ccc-000000000002";

    @Test
    public void listsTheCouplesPhotosNewestFirstWithPresignedUrls() throws Exception {
        S3Server.start();
        Context app = RuntimeEnvironment.getApplication();
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(app.getString(R.string.aws_access_ID),
                app.getString(R.string.aws_secret_key)));
        ImageUtils.useS3Endpoint(app, s3);
        String bucket = app.getString(AppConfig.getBucketResId());
        putPhoto(s3, bucket, USER, "1500000000");
        Thread.sleep(1100); // S3 dates have one-second steps
        putPhoto(s3, bucket, PARTNER, "1500000100");
        ImageUtils.counter = 0;

        Listener listener = new Listener();
        AsyncPhotoLoader loader = new AsyncPhotoLoader(new ArrayList<String>(Arrays.asList(USER, PARTNER)), app, s3, listener);
        loader.execute();
        loader.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        HistoryPayload payload = PhotoGalleryFragment.prepareImages(listener.payload);

        assertEquals(2, payload.photos.size());
        assertEquals(1500000100L, payload.photos.get(0).getId());
        assertEquals(1500000000L, payload.photos.get(1).getId());
        assertTrue(payload.photos.get(0).getPath().startsWith(app.getString(R.string.s3_endpoint) + "/" + bucket + "/"
                + PARTNER + "/photos/1500000100.jpg?"));
        assertTrue(payload.photos.get(0).getPath().contains("Signature="));
        assertTrue(payload.thumbnails.get(0).getPath().contains(PARTNER + "/thumbs/thumb_1500000100.jpg"));
        assertTrue(payload.smallThumbnails.get(1).getPath().contains(USER + "/thumbs_small/1500000000.jpg"));
    }

    private static void putPhoto(AmazonS3Client s3, String bucket, String uuid, String ts) {
        for (String key : new String[] { "/thumbs/thumb_" + ts + ".jpg", "/thumbs_small/" + ts + ".jpg", "/photos/" + ts + ".jpg" }) {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(1);
            s3.putObject(bucket, uuid + key, new ByteArrayInputStream(new byte[1]), metadata);
        }
    }

    static class Listener implements MessengerListener {
        HistoryPayload payload;

        @Override
        public void onPhotosLoaded(HistoryPayload payload) {
            this.payload = payload;
        }

        @Override
        public void onLoadStarted() {
        }
    }
}
