/*
 * Static helpers for the app's photos: they make camera output paths, decode images from files,
 * content URIs or HTTP at a reduced power-of-two sample size, fix EXIF rotation, round bitmap
 * corners, and upload and list objects in an S3 bucket. uploadImage ties several of them together:
 * it decodes with decodeSampledBitmapFromFile, writes a JPEG temp file, copies EXIF with
 * copyExifData and then uploads under the user's key prefix. The static s3UrlPrefix is set by
 * useS3Endpoint and read by extractObjectKey, so useS3Endpoint must run first for endpoint URLs to
 * be stripped to bare keys.
 */
package com.lo2.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.HomeActivity;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.messenger.R;
import com.lo2.fragments.PhotoGalleryFragment;
import com.lo2.photos.PhotoGalleryActivity;
import com.lo2.profile.UserProfile;
import com.lo2.pubnub.ConnectionManagerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageUtils {

    /**
     * Package-visible so that UploadProgressListener logs under the same tag.
     */
    final static String TAG = ImageUtils.class.getSimpleName();
    /**
     * Accepted by createOutputFile; startCameraIntent always passes this image type.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;
    public static int counter = 0;
    /** "endpoint/bucket/" of the S3 URLs, set by useS3Endpoint. */
    private static String s3UrlPrefix = null;

    /**
     * Returns null whenever createOutputFile returns null, for example when the directory cannot
     * be made or the type is unknown.
     */
    public static Uri getOutputUri(int type) {
        File file = createOutputFile(type);
        return (file == null) ? null : Uri.fromFile(file);
    }

    /**
     * Only builds the path; no file is created on disk, and the caller or the camera app writes
     * it.
     */
    public static File createOutputFile(int type) {
        File file = null;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicStash" );
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.d("ImageUtils", "failed to create directory");
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        if (type == MEDIA_TYPE_IMAGE){
            file = new File(mediaStorageDir.getAbsolutePath(), "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            file = new File(mediaStorageDir.getAbsolutePath(), "VID_"+ timeStamp + ".mp4");
        }
        // Stays null for any type other than MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO.
        return file;
    }

    /**
     * Decodes twice: once for bounds only, then again with the computed inSampleSize. Any
     * malformed URL or network failure is printed and gives null.
     */
    public static Bitmap downloadBitmap(String url, int maxSize) {

        Bitmap bitmap = null;

        try {
            URL targetURL = new URL(url);
            HttpGet httpRequest = new HttpGet(targetURL.toURI());
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = (HttpResponse) httpClient
                    .execute(httpRequest);
            HttpEntity httpEntity = response.getEntity();
            // BufferedHttpEntity is repeatable, so getContent can hand out a second fresh stream
            // after the bounds pass has consumed the first.
            BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(
                    httpEntity);
            InputStream inputStream = bufferedHttpEntity.getContent();

            // first, just decode dimensions:
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            int sampleSize = 1;
            if (options.outHeight > maxSize || options.outWidth > maxSize) {
                double newSampleSize = (double) maxSize
                        / Math.max(options.outHeight, options.outWidth);
                // The exponent is log base 1/2 of maxSize/longest side, rounded to the nearest
                // integer, so the result can stay above maxSize: for a longest side of 4000 and a
                // maxSize of 720 the ratio is 0.18, the log is about 2.47, which rounds to 2,
                // giving a sample size of 4 and 1000 px.
                sampleSize = (int) Math.pow(2d,
                        (int) Math.round(Math.log(newSampleSize)
                                / Math.log(0.5d)));
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = sampleSize;
            Log.d(TAG, "sample size:" + sampleSize + " actual:"
                    + options.outWidth + "x" + options.outHeight + " target:"
                    + maxSize + "x" + maxSize);
            options2.inPurgeable = true;
            options2.inInputShareable = true;
            // second decode & store for real use next
            inputStream = bufferedHttpEntity.getContent();
            bitmap = BitmapFactory.decodeStream(inputStream, null, options2);
            inputStream.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * The image is stored under the title "Title". A null return from insertImage becomes a null
     * Uri.
     */
    public static Uri saveBitmapToMediaStore(Context appContext, Bitmap bitmap) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(appContext.getContentResolver(), bitmap, "Title", null);
        return path != null ? Uri.parse(path) : null;
    }

    /**
     * Writes PNG data to the app cache directory and overwrites any file of the same name; a null
     * bitmap returns null without touching disk.
     */
    public static File saveBitmapToCache(Bitmap bitmap, String fileName, boolean isThumbnail, Context appContext)
            throws IOException {

        if (bitmap == null) {
            return null;
        } else {
            // A thumbnail file is named "thumb_" plus fileName, so a thumbnail and its full image
            // can share one fileName without clashing.
            File file = new File(appContext.getCacheDir(), (isThumbnail ? "thumb_" : "") + fileName);
            file.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.close();
            bos.close();
            return file;
        }
    }

    /**
     * Reads the DATA column from the first row. The cursor comes from managedQuery, so the
     * activity manages it and it is not closed here.
     */
    public static String getRealPathFromUri(Uri contentUri, Activity activity) {
        String[] proj = { MediaStore.Images.Media.DATA };
        String path = null;
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        return path;
    }

    /**
     * A maxSize of -1 decodes at full size; any other value bounds the longer side the same way as
     * downloadBitmap. A null uri, an exception or an OutOfMemoryError all return null.
     */
    public static Bitmap decodeSampledBitmapFromUri(Uri uri, final int maxSize, Context appContext) {

        Bitmap bmp = null;
        if (uri == null){
            return bmp;
        }
        InputStream inputStream = null;
        
        try {
            inputStream = appContext.getContentResolver().openInputStream(uri);
            
            if (maxSize == -1){ // no downsample
                bmp = BitmapFactory.decodeStream(inputStream);
            } else {
                // first, just decode dimensions:
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inPurgeable = true;
                options.inInputShareable = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

                int inSampleSize = 1;
                if (options.outHeight > maxSize || options.outWidth > maxSize) {
                    double newSampleSize = (double) maxSize
                            / Math.max(options.outHeight, options.outWidth);
                    inSampleSize = (int) Math.pow(2d, (int) Math.round(Math.log(newSampleSize)
                            / Math.log(0.5d)));

                }
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = inSampleSize;
                Log.d(TAG, "sample size:" + inSampleSize + " actual:" + options.outWidth + "x"
                        + options.outHeight + " target:" + maxSize + "x" + maxSize);

                options2.inPurgeable = true;
                options2.inInputShareable = true;
                // second decode & store for real use next
                inputStream = appContext.getContentResolver().openInputStream(uri);
                bmp = BitmapFactory.decodeStream(inputStream, null, options2);
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();

        } finally {
            // The stream may already be closed above; this close covers the paths where an
            // exception skipped that.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;

    }
    
    /**
     * Returns the object key "userUuid/folder/timestamp.jpg" on success, or null after posting an
     * error toast. For example, a timestamp of 12345 with ACTIVITY_STREAM_THUMBNAIL gives
     * "thumbs/thumb_12345.jpg" under the user's prefix.
     */
    public static String uploadImage(File f, Context context, AmazonS3Client s3Client, ImageType type,
            long timestamp) {

        String s3path = null;

        try {
            String bucketName = context.getString(AppConfig.getBucketResId());
            String suffix = String.valueOf(timestamp) + ".jpg";
            Log.i("Upload Filename:", suffix);

            // hi-res upload if the user set that preference
            UserProfile userProfile = ((LifeOfTwo) context.getApplicationContext()).getProfile();
            boolean isHiResUpload = userProfile != null ? userProfile.isPhotoUploadHiRes() : false;
            
            // This value is passed as the bound on the longer side to decodeSampledBitmapFromFile,
            // not strictly on the width, and the power-of-two rounding can leave the result above
            // it.
            int uploadWidth = (int) (isHiResUpload ? 1080 : 720);

            switch (type) {
            case ACTIVITY_STREAM_PHOTO:
            case ACTIVITY_STREAM_COMMENT_PHOTO:
                suffix = "photos/" + suffix;
                break;
            case ACTIVITY_STREAM_THUMBNAIL:
            case ACTIVITY_STREAM_COMMENT_THUMBNAIL:
                uploadWidth = 140;
                suffix = "thumbs/thumb_" + suffix;
                break;
            case ACTIVITY_STREAM_THUMBNAIL_SMALL:
                uploadWidth = 50;
                suffix = "thumbs_small/" + suffix;
                break;
            case USER_AVATAR:
                suffix = "photos/avatar/" + suffix;
                break;
            case USER_AVATAR_THUMBNAIL:
                uploadWidth = 140;
                suffix = "thumbs/avatar/thumb_" + suffix;
                break;
            case USER_AVATAR_THUMBNAIL_SMALL:
                uploadWidth = 50;
                suffix = "thumbs_small/avatar/" + suffix;
                break;
            case USER_BILLBOARD:
                suffix = "photos/billboard/" + suffix;
                break;
            default:
                break;
            }

            Log.d(TAG, "Uploading " + suffix + "...");
            Bitmap bitmap = decodeSampledBitmapFromFile(f, uploadWidth, context);
            // Every call writes the same temp path, so overlapping uploads would share this file.
            File tempFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tmp.png");
            FileOutputStream tempFileOut = new FileOutputStream(tempFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 89, tempFileOut);
            } finally {
                tempFileOut.close();
            }
            // The source EXIF, including its orientation tag, is copied onto the re-encoded JPEG,
            // while the image length and width are set to the decoded bitmap's size.
            copyExifData(new ExifInterface(f.getAbsolutePath()), new ExifInterface(tempFile.getAbsolutePath()),
                    bitmap.getHeight(), bitmap.getWidth());

            String bucketPrefix = TwyxtPrefs.getUserUuid(context);

            PutObjectRequest putObjectRequest = new PutObjectRequest(
                    bucketName, bucketPrefix + '/' + suffix, tempFile);

            // Only full-size stream photos and avatars report progress; thumbnails upload
            // silently.
            if (type == ImageType.ACTIVITY_STREAM_PHOTO || type == ImageType.USER_AVATAR) {
                putObjectRequest.setProgressListener(new UploadProgressListener(tempFile, type, context));
            }
            s3Client.putObject(putObjectRequest);

            Log.v("rer", "hasNewPhotoUpload=true");
            // These static flags are set to true after the upload, for the gallery screens to
            // read.
            PhotoGalleryActivity.hasNewPhotoUpload = true;
            PhotoGalleryFragment.newPhotoUploaded = true;
            // Set only when s3Client.putObject returns without throwing.
            s3path = bucketPrefix + '/' + suffix;

        } catch (Exception e) {
            String error = e.getMessage();
            ErrorToastTask errorToast = new ErrorToastTask(context, error);
            ((LifeOfTwo) context.getApplicationContext()).getWorkerHandler().post(errorToast);
            Log.e(TAG, "Failed to upload image. " + error);
            e.printStackTrace();
        }

        return s3path;
    }

    /**
     * The take and pick values are request codes handed to the listeners, for use when the result
     * comes back. A touch outside the dialog dismisses it.
     */
    public static void showImageSourceDialog(Activity activity, int take, int pick) {
        final LifeOfTwo appContext = (LifeOfTwo) activity.getApplicationContext();

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.messenger_upload_photo)
                .setPositiveButton(appContext.getString(R.string.takePic), 
                        new CameraPermissionListener(activity, take))
                .setNeutralButton(appContext.getString(R.string.chooseExisting), 
                        new PickImageListener(activity, pick))
                .setIcon(android.R.drawable.ic_menu_camera).show();
                dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * requestCode is handed on to startActivityForResult, so the calling activity gets it back in
     * onActivityResult.
     */
    public static void startCameraIntent(Activity activity, int requestCode) {

        LifeOfTwo appContext = (LifeOfTwo) activity.getApplicationContext();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = ImageUtils.getOutputUri(MEDIA_TYPE_IMAGE);
        // The uri is stored via setCameraUri, where the messenger (200) and the profile (601) read
        // it. This happens before the null check, so a null uri is stored as well.
        switch (requestCode) {

        case 601:
            appContext.setCameraUri(uri);
            break;
        default:
            appContext.setCameraUri(uri);
        }

        // createOutputFile gives null when the Pictures subdirectory cannot be made, which is read
        // here as missing external storage.
        if (uri == null) {
            Toast.makeText(activity, "Please insert an SD card before using the camera.", Toast.LENGTH_SHORT).show();
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            appContext.setSendingEnabled(true);
            activity.startActivityForResult(intent, requestCode);
            // Cleared just before the camera activity takes the foreground.
            ConnectionManagerService.offlineOnBackground = false;
        }
    }


    /**
     * 
     * @param context
     *            : context from which the bucket name is fetched
     * @param bucketPrefix
     *            : the prefix for bucket keys
     */
    public static  List<S3ObjectSummary> listPhotoObjects(Context context, String bucketPrefix,
            AmazonS3Client s3Client) {

        // Stays null on any failure, so callers must tell null apart from an empty list.
        List<S3ObjectSummary> objectSummaries = null;

        try {
            String bucketName = context.getString(AppConfig.getBucketResId());

            ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
            listObjectsRequest.setBucketName(bucketName);
            listObjectsRequest.setPrefix(bucketPrefix);
            ObjectListing objectListing =  s3Client.listObjects(listObjectsRequest);

            objectSummaries = objectListing.getObjectSummaries();

            ObjectListing nextListing;
            // Listings come back in pages; each later page is appended to the first page's list
            // until the listing is no longer truncated.
            while (objectListing.isTruncated()) {
                nextListing =  s3Client.listNextBatchOfObjects(objectListing);
                objectSummaries.addAll(nextListing.getObjectSummaries());
                objectListing = nextListing;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            objectSummaries = null;
        }
        return objectSummaries;

    }

    /**
     * Points a new client at the S3 endpoint of R.string.s3_endpoint with path-style access, so
     * object URLs read endpoint/bucket/key.
     */
    public static void useS3Endpoint(Context context, AmazonS3Client s3Client) {
        String endpoint = context.getString(R.string.s3_endpoint);
        s3Client.setEndpoint(endpoint);
        s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        // Without this call s3UrlPrefix stays null and extractObjectKey keeps everything from
        // index 0.
        s3UrlPrefix = endpoint + "/" + context.getString(AppConfig.getBucketResId()) + "/";
    }

    /**
     * Draws an opaque rounded rectangle of w by h as a mask, then draws pic through it with SRC_IN
     * so that only the masked pixels remain. If the output bitmap cannot be allocated, pic is
     * returned unchanged.
     */
    public static Bitmap makeRoundedCorners(Context ctx, Bitmap pic, int rx, int w, int h, boolean c1, boolean c2,
                                            boolean c3, boolean c4) {

        Bitmap output;
        try {
            output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        } catch (OutOfMemoryError e) {
            // quiet this
            Log.e(TAG, "Out of memory error :(");
            return pic;

        }
        Canvas canvas = new Canvas(output);
        float density = ctx.getResources().getDisplayMetrics().density;
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);
        // rx is in density-independent pixels: an rx of 8 at a density of 2 gives a 16 px corner
        // radius.
        final float roundPx = rx * density;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // Each flag fills one quadrant square and undoes the rounding there; c1 to c4 are
        // top-left, top-right, bottom-left and bottom-right in that order.
        if (c1) {
            canvas.drawRect(0, 0, w / 2, h / 2, paint);
        }
        if (c2) {
            canvas.drawRect(w / 2, 0, w, h / 2, paint);
        }
        if (c3) {
            canvas.drawRect(0, h / 2, w / 2, h, paint);
        }
        if (c4) {
            canvas.drawRect(w / 2, h / 2, w, h, paint);
        }

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // pic is drawn at its own size from the origin, so any part beyond w by h is cut off and
        // any shortfall stays transparent.
        canvas.drawBitmap(pic, 0, 0, paint);
        return output;
    }
    
    /**
     * desiredSize bounds the longer side, computed the same way as in downloadBitmap. For a 1500
     * px image and a desiredSize of 720 the ratio is 0.48, the exponent rounds to 1, and the image
     * decodes at 750 px.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int desiredSize, Context appContext) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        options.inInputShareable = true;

        // With inJustDecodeBounds set, only outWidth and outHeight are filled, so tmpBitmap is
        // normally null.
        Bitmap tmpBitmap = BitmapFactory.decodeFile(file.getPath(), options);
        final int height = options.outHeight;
        final int width = options.outWidth;
        final int requiredSize = desiredSize;

        // Determine how much to scale down the image
        int inSampleSize = 1;

        if (height > requiredSize || width > requiredSize) {
            double newSampleSize = (double) requiredSize / Math.max(height, width);
            inSampleSize = (int) Math.pow(2d, (int) Math.round(Math.log(newSampleSize) / Math.log(0.5d)));
        }
        if (tmpBitmap != null) {
            tmpBitmap.recycle();
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        Log.d("UrlImageViewHelper", "sample size:" + inSampleSize + " actual:" + width + "x"
                + height + " target:" + requiredSize + "x" + requiredSize);

        options.inPurgeable = true;
        options.inInputShareable = true;

        return BitmapFactory.decodeFile(file.getPath(), options);
    }
    
    /**
     * content URIs take the MediaStore ORIENTATION column, already in degrees; file URIs read
     * EXIF. A null scheme or any other scheme gives 0.
     */
    public static float getImageRotation(Context context, Uri imageUri) {
        float imageRotation = 0;
        if (imageUri.getScheme() != null) {
            if (imageUri.getScheme().equals("content")) {
                String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
                Cursor cur = context.getContentResolver().query(imageUri, orientationColumn, null, null, null);
                // An empty cursor leaves the rotation at 0.
                if (cur.moveToFirst()) {
                    imageRotation = cur.getInt(0);
                }
                cur.close();
            } else if (imageUri.getScheme().equals("file")) {
                imageRotation = readExifRotation(imageUri.getPath());
            }
        }
        return imageRotation;
    }

    /**
     * An unreadable file is logged and treated as no rotation.
     */
    private static float readExifRotation(String path) {
        int imageRotation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            imageRotation = (int) exifOrientationToDegrees(exifOrientation);
        } catch (IOException e) {
            Log.e(TAG, "Error checking exif", e);
        }
        return imageRotation;
    }

    /**
     * Only the three pure rotations map to degrees; normal, flipped, transposed and unknown values
     * all give 0.
     */
    private static float exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Writes a PNG copy, downsampled to HomeActivity.screenHeight, into the cache directory under
     * the original file name, rotated upright if needed. It returns the original file when
     * decoding fails or the write throws.
     */
    public static File rotateImageFile(Context context, File imageFile) {

        if (imageFile == null) {
            return null;
        }

        File resultImage = imageFile;

        try {
            float imageRotation = readExifRotation(imageFile.getPath());
            Matrix matrix = new Matrix();

            Bitmap srcBitmap = decodeSampledBitmapFromFile(imageFile, HomeActivity.screenHeight, context);
            Bitmap rotatedBitmap = null;
            if (imageRotation != 0 && srcBitmap != null) {
                Log.d(TAG, "Rotating image \"" + imageFile.getName() + "\" " + imageRotation + " degrees");
                matrix.preRotate(imageRotation);
                rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix,
                        true);
                srcBitmap.recycle();
            }

            // The copy is written even when no rotation was needed, so the result is always the
            // downsampled cached file.
            if (srcBitmap != null) {
                resultImage = saveBitmapToCache(rotatedBitmap != null ? rotatedBitmap : srcBitmap, imageFile.getName(),
                        false, context);
            }
        } catch (IOException e) {
        }
        return resultImage;
    }

    /**
     * Unlike rotateImageFile, this overwrites imageFile itself with the rotated pixels as PNG (the
     * quality value is ignored for PNG). It returns null if the file cannot be decoded.
     */
    public static Bitmap loadRotatedBitmap(Context context, File imageFile, final int maxSize) {

        if (imageFile == null) {
            return null;
        }

        float imageRotation = readExifRotation(imageFile.getPath());
        Matrix matrix = new Matrix();

        Bitmap scaledBitmap = decodeSampledBitmapFromFile(imageFile, maxSize, context);
        Bitmap rotatedBitmap = null;

        if (scaledBitmap != null) {
            if (imageRotation != 0) {
                Log.d(TAG, "Rotating image \"" + imageFile.getName() + "\" " + imageRotation + " degrees");
                matrix.preRotate(imageRotation);
                rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap
                        .getHeight(), matrix, true);

                // The scaled source is recycled once the rotated copy exists, and only the rotated
                // one is returned.
                scaledBitmap.recycle();
                try {
                    FileOutputStream out = new FileOutputStream(imageFile.getPath());
                    if (rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                        Log.d(TAG, "Rotated image saved to file.");
                    } else {
                        Log.d(TAG, "Rotated image FAILED saving to file.");
                    }
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "No need to rotate " + imageFile.getName());
            }
        } else {
            return null;
        }

        return rotatedBitmap != null ? rotatedBitmap : scaledBitmap;
    }

    /**
     * Copies only the tags present on the source, then writes the image size from height and width
     * and saves the file. Tag groups are gated by the API level their constants belong to, so
     * older devices copy fewer tags.
     */
    public static void copyExifData(ExifInterface srcFile, ExifInterface destFile, int height, int width) {

        Log.d(TAG, "copying exif data...");

        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion >= 11) {
            if (srcFile.getAttribute(ExifInterface.TAG_F_NUMBER) != null) {
                destFile.setAttribute(ExifInterface.TAG_F_NUMBER, srcFile.getAttribute(ExifInterface.TAG_F_NUMBER));
            }

            if (srcFile.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) {
                destFile.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, srcFile
                        .getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            }

            if (srcFile.getAttribute(ExifInterface.TAG_ISO) != null) {
                destFile.setAttribute(ExifInterface.TAG_ISO, srcFile.getAttribute(ExifInterface.TAG_ISO));
            }
        }

        if (sdkVersion >= 9) {
            if (srcFile.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
                destFile.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, srcFile
                        .getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
            }

            if (srcFile.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null) {
                destFile.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, srcFile
                        .getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
            }
        }

        if (sdkVersion >= 8) {
            if (srcFile.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null) {
                destFile.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, srcFile
                        .getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            }

            if (srcFile.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null) {
                destFile.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, srcFile
                        .getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
            }

            if (srcFile.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null) {
                destFile.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, srcFile
                        .getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
            }

            if (srcFile.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null) {
                destFile.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, "" + srcFile
                        .getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
            }
        }
        if (srcFile.getAttribute(ExifInterface.TAG_DATETIME) != null) {
            destFile.setAttribute(ExifInterface.TAG_DATETIME, srcFile.getAttribute(ExifInterface.TAG_DATETIME));
        }
        if (srcFile.getAttribute(ExifInterface.TAG_FLASH) != null) {
            destFile.setAttribute(ExifInterface.TAG_FLASH, srcFile.getAttribute(ExifInterface.TAG_FLASH));
        }
        if (srcFile.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
            destFile.setAttribute(ExifInterface.TAG_GPS_LATITUDE, srcFile.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        }
        if (srcFile.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null) {
            destFile.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, srcFile
                    .getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        }
        if (srcFile.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) {
            destFile.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, srcFile.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        }
        if (srcFile.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) {
            destFile.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, srcFile
                    .getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        }

        destFile.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
        destFile.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
        if (srcFile.getAttribute(ExifInterface.TAG_MAKE) != null) {
            destFile.setAttribute(ExifInterface.TAG_MAKE, srcFile.getAttribute(ExifInterface.TAG_MAKE));
        }
        if (srcFile.getAttribute(ExifInterface.TAG_MODEL) != null) {
            destFile.setAttribute(ExifInterface.TAG_MODEL, srcFile.getAttribute(ExifInterface.TAG_MODEL));
        }
        if (srcFile.getAttribute(ExifInterface.TAG_ORIENTATION) != null) {
            Log.d(TAG, "source exif orientation: " + srcFile.getAttribute(ExifInterface.TAG_ORIENTATION));
            destFile.setAttribute(ExifInterface.TAG_ORIENTATION, srcFile.getAttribute(ExifInterface.TAG_ORIENTATION));
        }
        if (srcFile.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null) {
            destFile
                    .setAttribute(ExifInterface.TAG_WHITE_BALANCE, srcFile
                            .getAttribute(ExifInterface.TAG_WHITE_BALANCE));
        }
        try {
            // A write failure is only printed, so the upload goes ahead with whatever EXIF the
            // file already had.
            destFile.saveAttributes();
            Log.i(TAG, "exif data copied");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the text after the S3 endpoint and bucket up to and including the first ".jpg". Without
     * them it starts at 0, and without ".jpg" it runs to the end.
     */
    public static String extractObjectKey(String fullPhotoUrl) {
        // The single-argument decode uses the platform default charset.
        String objectKey = URLDecoder.decode(fullPhotoUrl);
        int begin;
        int end;
        try {
            begin = s3UrlPrefix == null ? -1 : objectKey.indexOf(s3UrlPrefix);
            // With the prefix "E/B/" and the URL "E/B/u/photos/12345.jpg", begin lands just past
            // the prefix, and the key becomes "u/photos/12345.jpg".
            begin = begin == -1 ? 0 : begin + s3UrlPrefix.length();
            end = objectKey.indexOf(".jpg");
            end = end == -1 ? end : end + 4;
            objectKey = end == -1 ? objectKey.substring(begin) : objectKey.substring(begin, end);
        } catch (IndexOutOfBoundsException e) {
            // quiet this
        }
        return objectKey;
    }

    /**
     * The object key must have at least 36 characters, or substring throws
     * StringIndexOutOfBoundsException to the caller. For the key "<36 chars>/photos/12345.jpg" the
     * result is "<36 chars>_12345".
     */
    public static String buildCacheKey(String photoUrl) {
        // key: first 36 characters of the object key, "_", then the file name without extension
        String photoUuid = extractObjectKey(photoUrl);
        int extensionIndex = photoUuid.indexOf(".jpg");
        photoUuid = photoUuid.substring(0, 36).concat("_").concat(
                extensionIndex == -1 ? photoUuid.substring((photoUuid.lastIndexOf("/") + 1)) : photoUuid.substring(
                        photoUuid.lastIndexOf("/") + 1, extensionIndex));

        return photoUuid;
    }

    /**
     * Converts the full photo, thumbnail and small thumbnail URLs to object keys and hands all
     * three to DeletePhotoTask.
     */
    public static void startUploadTask(Context context, String photoUrl, String thumbString, String smallThumbUrl) {

        String photoKey = extractObjectKey(photoUrl);
        String thumbkey = extractObjectKey(thumbString);
        
        String smallThumbkey = extractObjectKey(smallThumbUrl);
        
        new DeletePhotoTask(context, photoKey, thumbkey, smallThumbkey).execute();
    }

}
