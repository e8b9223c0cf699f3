/*
 * Stores a small object in the local S3 bucket, presigns a URL for it, and checks that
 * ImageDownloader.downloadToFile writes exactly those bytes to a file. It then deletes the object
 * and checks that a second download still yields the same bytes.
 */
package com.lo2.imagecache;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.ImageUtils;
import com.lo2.messenger.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import localserver.S3Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

    @Test
    public void downloadsAPhotoThroughItsPresignedUrlIntoTheDiskCache() throws Exception {
        S3Server.start();
        Context app = RuntimeEnvironment.getApplication();
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(app.getString(R.string.aws_access_ID),
                app.getString(R.string.aws_secret_key)));
        ImageUtils.useS3Endpoint(app, s3);
        String bucket = app.getString(AppConfig.getBucketResId());
        String key = "33333333-aaaa-4bbb-8ccc-000000000001/photos/1500000000.jpg";
        // The bytes need not be a real JPEG; only raw bytes are compared.
        byte[] photo = "jpeg bytes".getBytes("UTF-8");
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(photo.length);
        s3.putObject(bucket, key, new ByteArrayInputStream(photo), metadata);
        // The presigned URL carries its signature in the query string, so downloading it needs no
        // S3 credentials.
        String url = s3.generatePresignedUrl(new GeneratePresignedUrlRequest(bucket, key)).toString();

        new ImageDownloader(app, 100);
        File file = ImageDownloader.downloadToFile(app, url);
        assertArrayEquals(photo, Files.readAllBytes(file.toPath()));

        // a second request is served from the cache
        s3.deleteObject(bucket, key);
        // With the object deleted, the server can no longer supply these bytes.
        assertArrayEquals(photo, Files.readAllBytes(ImageDownloader.downloadToFile(app, url).toPath()));
    }
}
