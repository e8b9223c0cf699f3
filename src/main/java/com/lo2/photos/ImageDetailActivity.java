/*
 * Pages full screen through the image urls passed in the "url" extra, loading each page through an
 * ImageDownloader backed by the shared "images" cache, and offers save, share, favorite and delete
 * in the options menu. ImagePagerAdapter builds one ImageDetailFragment per url, and the activity
 * keeps weak references to attached fragments so findFragmentAt can reach the one showing a page.
 * The message behind a page is either the application's current chat or an entry in its position
 * map. Favorite requests go out with a FavoriteResponseHandler, which calls notifyHomeAdapter
 * back.
 */
package com.lo2.photos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.lo2.base.BaseActivity;
import com.lo2.base.LifeOfTwo;
import com.lo2.database.ChatDatabase;
import com.lo2.e.message.ChatMessage;
import com.lo2.helpers.ImageUtils;
import com.lo2.imagecache.ImageCache;
import com.lo2.imagecache.ImageDownloader;
import com.lo2.imagecache.ImageResizer;
import com.lo2.imagecache.ImageWorker;
import com.lo2.storage.imagecache.UrlSource;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.lo2.network.HistoryPayload;
import com.lo2.network.TwyxtApi;
import com.lo2.pubnub.PubnubChannel;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Full screen pager over the gallery images, with save, share, favorite and delete actions.
 */
public class ImageDetailActivity extends FragmentActivity {

    /**
     * Also used as the log tag by FavoriteResponseHandler and ImagePagerAdapter.
     */
    protected static final String TAG = ImageDetailActivity.class.getSimpleName();
    private ViewPager pager;
    private ImagePagerAdapter pagerAdapter;
    private ImageResizer imageLoader;
    private ImageDetailHost host;

    /**
     * Weak references let detached fragments be collected; their cleared entries are pruned only
     * when findFragmentAt scans the list.
     */
    List<WeakReference<ImageDetailFragment>> attachedFragments = new ArrayList<WeakReference<ImageDetailFragment>>();

    /**
     * This is the gallery's position-to-message map, set only when the screen was not opened from
     * the messenger. Pages with no cached message have no entry.
     */
    private SparseArray<ChatMessage> photosByPosition;
    /**
     * This is the single current-chat message, used for every page when fromMessenger is true.
     */
    private ChatMessage messengerPhoto;
    /**
     * ImagePagerAdapter.getItem reads this flag and passes it to each new fragment.
     */
    boolean fromMessenger;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_detail_pager);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // The longer screen side bounds decoded images. For example, a 1080x1920 screen gives 1920
        // whether it is held upright or sideways.
        int longest = (height > width ? height : width);

		imageLoader = new ImageDownloader(this, longest);
		// Requires the "url" string array extra; its length becomes the page count of the adapter
		// below.
		imageLoader.setUrlSource(new UrlSource(getIntent().getExtras().getStringArray("url")));
		imageLoader.setImageCache(ImageCache.getInstance(this, "images"));
		imageLoader.setImageFadeIn(false);

        pagerAdapter = new ImagePagerAdapter(this, getSupportFragmentManager(), imageLoader.getUrlSource().getSize());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new com.viewpager.transforms.effects.PageTransition());

        // Full screen for more immersive viewing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // -1 means no starting page was given, so the pager stays on page 0.
        final int initialItem = getIntent().getIntExtra("extra_pos", -1);
        if (initialItem != -1) {
            pager.setCurrentItem(initialItem);
        }
        host = new DefaultImageDetailHost(this);

        // Chooses where page messages come from: the application's current chat, or the position
        // map the gallery stored as chat threads.
        fromMessenger = getIntent().getBooleanExtra("extra_is_from_msgr", false);
        if (fromMessenger) {
            messengerPhoto = ((LifeOfTwo) getApplicationContext()).getCurrentChat();
        } else {
            photosByPosition = ((LifeOfTwo) getApplicationContext()).getChatThreads();
        }
    }

    public ImageWorker getImageLoader() {
        return imageLoader;
    }

    // keep weak references to the attached image detail fragments
    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.i(TAG, "onAttachFragment: " + fragment);
        // The check compares exact classes, so only ImageDetailFragment itself is tracked, not
        // subclasses or other fragments.
        if (fragment.getClass() == ImageDetailFragment.class) {
            attachedFragments.add(new WeakReference<>((ImageDetailFragment) fragment));
        }
    }

    // see if a fragment is inside the pager and returns it
    public ImageDetailFragment findFragmentAt(int position) {
        ImageDetailFragment ret = null;
        // Scans the whole list, so if several live fragments report the same id, the last one
        // wins. Cleared references are removed through the iterator during the scan.
        for (Iterator<WeakReference<ImageDetailFragment>> it = attachedFragments.iterator(); it.hasNext(); ) {
            ImageDetailFragment f = it.next().get();
            if (f != null) {
                if (f.getResId() == position) {
                    ret = f;
                }
            } else {
                it.remove();
            }
        }
        // Returns null when no live attached fragment has an id equal to the position.
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Items are later told apart by title, not by id, so onOptionsItemSelected depends on
        // these strings. The favorite item is added third, at index 2.
        MenuItem item = menu.add(getString(R.string.saveImage));
        item.setIcon(android.R.drawable.ic_menu_save);
        item = menu.add(getString(R.string.shareImage));
        item.setIcon(android.R.drawable.ic_menu_share);
        item = menu.add(getString(R.string.faveImage));
        item.setIcon(R.drawable.ic_menu_favorite);
        item = menu.add(getString(R.string.deleteImage));
        item.setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Boxed, so null can mean that no message is known for the current page.
        Boolean isFavorite = null;
        if (fromMessenger && messengerPhoto != null) {
            // An unread message counts as not favorited, so true here means the item should offer
            // favoriting.
            isFavorite = !messengerPhoto.isRead();
        } else if (!fromMessenger && photosByPosition != null) {
            ChatMessage msg = photosByPosition.get(pager.getCurrentItem());
            if (msg != null) {
                isFavorite = !msg.isRead();
            }
        }
        // Index 2 is the favorite item from onCreateOptionsMenu; when the page has no message, it
        // is hidden and disabled.
        MenuItem item = menu.getItem(2);
        // if null, then disable and return
        if (isFavorite == null) {
            item.setEnabled(false).setVisible(false);
        } else {
            item.setEnabled(true).setVisible(true);
            // toggle to the opposite of the current value
            item.setTitle(getString(isFavorite ? R.string.faveImage : R.string.unfaveImage));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().equals(getString(R.string.saveImage))) {
            int position = pager.getCurrentItem();
            // instantiateItem returns the fragment the adapter already holds for that position if
            // there is one, so the visible page is used.
            ImageDetailFragment detail = (ImageDetailFragment) pagerAdapter.instantiateItem(pager, position);
            String imageSave = detail.saveImage();
            // A null path means the fragment cannot save the image yet, so the user is asked to
            // wait.
            if(imageSave == null){
                Toast.makeText(this, getString(R.string.pleaseWaitImage), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // insertImage copies the file into the media store under a title built from
                    // the saved message and the path; the scan afterwards indexes the file itself.
                    MediaStore.Images.Media.insertImage(getContentResolver(), imageSave, getString(R.string.imageSaved) + imageSave, "");
                    Toast.makeText(this, getString(R.string.imageSaved) + imageSave, Toast.LENGTH_SHORT).show();
                } catch (FileNotFoundException e) {
                    Toast.makeText(this, getString(R.string.pleaseWaitImage), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                MediaScannerConnection.scanFile(this ,new String[] {imageSave},null, null);
            }
            return true;
        } else
        if (item.getTitle().equals(getString(R.string.shareImage))) {
            int position = pager.getCurrentItem();
            ImageDetailFragment detail = (ImageDetailFragment) pagerAdapter.instantiateItem(pager, position);
            detail.shareImage();
            return true;
        } else
        if (item.getTitle().equals(getString(R.string.faveImage))) {
            setFavorite(true);
            return true;
        } else
        if (item.getTitle().equals(getString(R.string.unfaveImage))) {
            setFavorite(false);
            return true;
        } else
        if (item.getTitle().equals(getString(R.string.deleteImage)) ) {
            int position = pager.getCurrentItem();
            // get the current history payload from lifeoftwo
            HistoryPayload payload = ((LifeOfTwo) getApplicationContext()).getPhotoData();
            // in case it's null, show an error
            if (payload == null) {
                Toast.makeText(this, "A problem occured. Please try again later.", Toast.LENGTH_SHORT).show();
                return true;
            }

            // The day's gallery pages through that day's photos only, so the page's photo is found
            // in the full list by its url.
            String pageUrl = imageLoader.getUrlSource().get(position);
            // If no entry matches, position keeps the pager index.
            for (int i = 0; i < payload.photos.size(); i++) {
                if (payload.photos.get(i).equals(pageUrl)) {
                    position = i;
                }
            }
            // photos and thumbnails must both have an entry at that position. smallThumbnails may
            // be shorter, in which case an empty path is passed.
            String normalSize = payload.photos.get(position).getPath();
            String sortedName = payload.thumbnails.get(position).getPath();
            String photoPath = "";
            if (position < payload.smallThumbnails.size()) {
                photoPath = payload.smallThumbnails.get(position).getPath();
            }
            // start the task with the correct parameters
            ImageUtils.startUploadTask(this, normalSize, sortedName, photoPath);
            return true;
        }

        return false;
    }

    /**
     * Sends a favorite or unfavorite request for the current page's message. If the page has no
     * message, a generic error toast is shown and nothing is sent.
     */
    public void setFavorite(boolean isFavorite) {
        int position = pager.getCurrentItem();
        // Passes when messengerPhoto is set, or when the position map has an entry for the current
        // page.
        if (messengerPhoto == null
                && (photosByPosition == null || photosByPosition.get(position) == null)) {
            Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
            return;
        }
        ChatMessage thisPhoto = fromMessenger ? messengerPhoto : photosByPosition.get(position);
        SharedPreferences preferences = getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        // The access token defaults to an empty string when none is stored.
        String accessToken = preferences.getString("access_token", "");
        String action = isFavorite ? "FAVORITE" : "UNFAVORITE";
        long chatTime = thisPhoto.getTimestamp();
        String chatUuid = thisPhoto.getUuid();
        // The star icon is taken from the fragment showing the current page, so the handler can
        // update it directly.
        ImageView favoriteView = findFragmentAt(pager.getCurrentItem()).getFavoriteView();
        // A new ChatDatabase instance is handed to the handler, which writes the changed message
        // into it.
        ChatDatabase favoriteStore = ChatDatabase.newInstance(this);
        // The request names the messaging channel and the message's sender, time and uuid. The
        // handler updates the icon, the message and the home list when the request starts, and
        // again on failure.
        TwyxtApi.updateArchivedMessage(action, PubnubChannel.MESSAGING_CHANNEL.channelName, thisPhoto.getSenderJid(), chatTime, chatUuid, accessToken,
                new FavoriteResponseHandler(this, favoriteView, isFavorite, thisPhoto, favoriteStore, preferences));
    }

    @Override
    protected void onResume(){
        super.onResume();
        LifeOfTwo.enableDebugMode();
    }

    @Override
    protected void onPause(){
        super.onPause();
        LifeOfTwo.disableDebugMode();
        // Same static passcode flag reset as in ConfirmPhotoUploadActivity.onPause.
        BaseActivity.passcodeRequired = false;
    }

    /**
     * Refreshes the home screen's list, if the home activity is alive.
     */
    final void notifyHomeAdapter() {
        LifeOfTwo app = (LifeOfTwo) getApplicationContext();
        HomeActivity home = app.getHomeActivity();
        // Does nothing when no home activity is registered or its getMessageAdapter returns null.
        if (home != null && home.getMessageAdapter() != null) {
            home.getMessageAdapter().notifyDataSetChanged();
        }
    }

}
