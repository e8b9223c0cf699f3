/*
 * Runs ImageUtils against the local S3 server. setUp starts the server, stores a user uuid and
 * builds an S3 client from the app's credential strings. It then points that client at the local
 * endpoint and reads the bucket name from AppConfig. One test uploads a single JPEG as three image
 * types and checks each key and stored width. The other fills a prefix with 1001 objects and
 * checks that listing returns each key exactly once. Native graphics mode makes bitmap encoding
 * and decoding real, so the measured widths are real.
 */
package com.lo2.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.messenger.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import localserver.S3Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The S3 side of ImageUtils against the local s3proxy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsS3Test {
    /**
     * Fixed user uuid; upload keys start with it.
     */
    private static final String USER = "11111111-aaaa-4bbb-8ccc-000000000001";
    private Context app;
    private AmazonS3Client s3;
    private String bucket;

    @Before
    public void setUp() {
        S3Server.start();
        app = RuntimeEnvironment.getApplication();
        // Must be stored before uploading, because uploadImage builds its keys from the stored
        // uuid.
        TwyxtPrefs.setUserUuid(app, USER);
        s3 = new AmazonS3Client(new BasicAWSCredentials(app.getString(R.string.aws_access_ID),
                app.getString(R.string.aws_secret_key)));
        // Redirects the client to the local server before any request in the tests.
        ImageUtils.useS3Endpoint(app, s3);
        bucket = app.getString(AppConfig.getBucketResId());
    }

    @Test
    public void uploadImagePutsThePictureInThreeSizesUnderTheUsersKeys() throws Exception {
        File picture = new File(app.getCacheDir(), "picture.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // A blank 800×600 bitmap saved as a JPEG at quality 90.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        // All three uploads share timestamp 1500000000, so their keys differ only in folder and,
        // for the thumbnail, the "thumb_" prefix.
        String thumb = ImageUtils.uploadImage(picture, app, s3, ImageType.ACTIVITY_STREAM_THUMBNAIL, 1500000000L);
        String small = ImageUtils.uploadImage(picture, app, s3, ImageType.ACTIVITY_STREAM_THUMBNAIL_SMALL, 1500000000L);
        String full = ImageUtils.uploadImage(picture, app, s3, ImageType.ACTIVITY_STREAM_PHOTO, 1500000000L);

        assertEquals(USER + "/thumbs/thumb_1500000000.jpg", thumb);
        assertEquals(USER + "/thumbs_small/1500000000.jpg", small);
        assertEquals(USER + "/photos/1500000000.jpg", full);
        // The full photo keeps its 800 px width; the two thumbnails must shrink to at most 140 and
        // 50 px.
        assertEquals(800, storedWidth(full));
        assertTrue(storedWidth(thumb) <= 140);
        assertTrue(storedWidth(small) <= 50);
    }

    @Test
    public void listPhotoObjectsReadsEveryPageOnce() {
        String prefix = "11111111-aaaa-4bbb-8ccc-000000000002";
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(1);
        // 1001 is one more than the 1000 keys an S3 listing returns per page, so a second page
        // must be read.
        for (int i = 0; i < 1001; i++) {
            s3.putObject(bucket, prefix + "/photos/" + i + ".jpg", new ByteArrayInputStream(new byte[1]), metadata);
        }

        List<S3ObjectSummary> listed = ImageUtils.listPhotoObjects(app, prefix, s3);

        // A set the same size as the list proves that no key came back twice.
        Set<String> keys = new HashSet<String>();
        for (S3ObjectSummary summary : listed) {
            keys.add(summary.getKey());
        }
        assertEquals(1001, listed.size());
        assertEquals(1001, keys.size());
    }

    /**
     * inJustDecodeBounds reads only the image header, so the width is known without decoding any
     * pixels.
     */
    private int storedWidth(String key) throws Exception {
        InputStream in = s3.getObject(bucket, key).getObjectContent();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        return options.outWidth;
    }
}
