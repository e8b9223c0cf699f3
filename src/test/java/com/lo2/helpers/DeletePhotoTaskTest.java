package com.lo2.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.R;
import com.lo2.network.HistoryPayload;
import com.lo2.photos.PhotoItem;

import java.io.ByteArrayInputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import localserver.S3Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeletePhotoTaskTest {
    private static final String USER = "44444444-aaaa-4bbb-8ccc-000000000001";

    @Test
    public void deletingAPhotoRemovesItsThreeKeys() throws Exception {
        S3Server.start();
        LifeOfTwo app = (LifeOfTwo) RuntimeEnvironment.getApplication();
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(app.getString(R.string.aws_access_ID),
                app.getString(R.string.aws_secret_key)));
        ImageUtils.useS3Endpoint(app, s3);
        String bucket = app.getString(AppConfig.getBucketResId());
        String[] keys = { USER + "/photos/1500000000.jpg", USER + "/thumbs/thumb_1500000000.jpg",
                USER + "/thumbs_small/1500000000.jpg" };
        String[] urls = new String[3];
        HistoryPayload photoData = new HistoryPayload();
        for (int i = 0; i < 3; i++) {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(1);
            s3.putObject(bucket, keys[i], new ByteArrayInputStream(new byte[1]), metadata);
            urls[i] = s3.generatePresignedUrl(new GeneratePresignedUrlRequest(bucket, keys[i])).toString();
        }
        photoData.photos.add(new PhotoItem(urls[0]));
        app.setPhotoData(photoData);

        ImageUtils.startUploadTask(app, urls[0], urls[1], urls[2]);
        FutureTask<Void> done = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        for (String key : keys) {
            assertFalse(key, s3.doesObjectExist(bucket, key));
        }
        assertEquals(0, app.getPhotoData().photos.size());
        assertEquals(app.getString(R.string.photo_deleted), ShadowToast.getTextOfLatestToast());
    }
}
