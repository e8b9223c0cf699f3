/*
 * Shows photos loaded for the user's and partner's UUIDs in a pull-to-refresh grid and links each
 * grid position to the chat message that carried the photo. Two loads run side by side: an S3
 * photo load that returns through onPhotosLoaded, and a message-list request whose
 * ImageListHandler fills cachedMessages. Whichever finishes later still ends in bindMessages,
 * which matches photo paths against cachedMessages and hands the position map to the application.
 * Photo data is also kept on the application object, so onCreateView and onHiddenChanged can
 * rebuild the grid without reloading, and the static newPhotoUploaded flag forces a fresh S3 load.
 */
package com.lo2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lo2.network.TwyxtApi;
import com.lo2.network.AsyncPhotoLoader;
import com.lo2.network.HistoryPayload;
import com.lo2.network.MessengerListener;
import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.R;
import com.lo2.e.message.ChatMessage;
import com.lo2.photos.ImageDetailActivity;
import com.lo2.photos.PhotoGridAdapter;
import com.lo2.photos.PhotoItem;
import com.lo2.identity.TwyxtPrefs;
import com.veltazo.ui.ProgressDialogFragment;
import com.veltazo.ui.MessageDialogFragment;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.ImageUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class PhotoGalleryFragment extends Fragment implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener,
        MessengerListener {
    static final String TAG = PhotoGalleryFragment.class.getSimpleName();
    /**
     * This code only clears the flag; when it is true at onCreateView or when the fragment is
     * shown, a fresh S3 load starts first.
     */
    public static boolean newPhotoUploaded = false;
    private static Context activityContext;

    private View rootView;
    private AsyncTask<?, ?, ?> pendingTask;
    private PullToRefreshGridView pullToRefreshView;
    private PhotoGridAdapter gridAdapter;
    private GridView gridView;
    LifeOfTwo app = null;
    private final boolean initialized = true;
    private AmazonS3Client s3Client;
    private int pendingCount = 0;
    /**
     * When non-null, dialog changes go into this transaction and it is committed the next time the
     * fragment is shown; when null, each method begins and commits its own transaction.
     */
    private FragmentTransaction pendingTransaction = null;
    /**
     * Current payload after prepareImages; onItemClick and the date-to-thumbnail map read it, and
     * it stays null until the first rebuild.
     */
    HistoryPayload imageList;
    /**
     * Keyed by ImageUtils.buildCacheKey of a photo's full path, as written by ImageListHandler and
     * read by bindMessages; a later message with the same key replaces the earlier one.
     */
    HashMap<String, ChatMessage> cachedMessages = new HashMap<String, ChatMessage>();
    /**
     * Maps a grid position to a chat message. bindMessages rebuilds it for the current list.
     */
    private SparseArray<ChatMessage> positionMessages = new SparseArray<ChatMessage>();
    boolean isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo_gallery, container, false);

        View md = getActivity().findViewById(android.R.id.content);
        md.getRootView().setDrawingCacheEnabled(false);

        // Reset so the first onPhotosLoaded with any synced photos always rebuilds the grid. That
        // check needs counter below the synced count.
        ImageUtils.counter = 0;

        app = (LifeOfTwo) getActivity().getApplicationContext();
        activityContext = getActivity();

        pullToRefreshView = (PullToRefreshGridView) rootView.findViewById(R.id.gallery_list);
        gridView = pullToRefreshView.getRefreshableView();
        pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        pullToRefreshView.setOnRefreshListener(new GalleryRefreshListener(this));
        gridAdapter = PhotoGridAdapter.create(app, gridView);
        gridView.setOnItemClickListener(this);

        // fetch the message list first; thumbnails are matched to chat messages when it returns
        fetchImageList();

        // use photo data already held by the application, otherwise (or after an upload) load it from S3
        HistoryPayload historyPayload = app.getPhotoData();
        if (historyPayload == null || newPhotoUploaded) {
            fetchFromS3();
        } else {
            onPhotosLoaded(historyPayload);
        }

        // Cleared after the load decision, so the next time this fragment is shown it does not
        // start another S3 load for the same upload.
        newPhotoUploaded = false;

        return rootView;
    }

    /**
     * Starts an S3 load whose result comes back through onPhotosLoaded. Missing UUIDs are skipped,
     * so the list holds zero, one or two ids. pendingTask keeps only the latest loader, so
     * onCancel cancels only that one.
     */
    public void fetchFromS3() {
        s3Client = new AmazonS3Client(new BasicAWSCredentials(getString(R.string.aws_access_ID),
                getString(R.string.aws_secret_key)));
        ImageUtils.useS3Endpoint(app, s3Client);
        String uuid = TwyxtPrefs.getUserUuid(app);
        String partnerUuid = TwyxtPrefs.getPartnerUuid(app);

        ArrayList<String> uuids = new ArrayList<String>();

        if (uuid != null) {
            uuids.add(uuid);
        }

        if (partnerUuid != null) {
            uuids.add(partnerUuid);
        }

        AsyncPhotoLoader asyncPhotoLoader = new AsyncPhotoLoader(uuids, app, s3Client, this);
        asyncPhotoLoader.execute();

        pendingTask = asyncPhotoLoader;
    }

    public void fetchImageList() {
        String apiKey = TwyxtPrefs.getUserEmail(app);
        String apiSecret = TwyxtPrefs.getAccessToken(app);

        Log.v(TAG, "Fetching image list...");
        // Credentials are the stored email and access token; the response goes to
        // ImageListHandler, which toggles isLoading and rebinds messages once it has parsed the
        // list.
        TwyxtApi.fetchArchivedMessagesSilently(apiKey, apiSecret, DateHelper.getCorrectedTime(), null, 100, false, true,
                new ImageListHandler(this));
    }

    /*
     * Removes a pending asynchronous task and the associated dialog fragment.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (pendingTask != null) {
            // cancel(false) marks the loader cancelled without interrupting a load that is already
            // running.
            pendingTask.cancel(false);
        }

        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction transaction;

        // Need to use a separate FragmentTransaction when a pending transaction is not known.
        if (pendingTransaction == null) {
            transaction = fragmentManager.beginTransaction();
        } else {
            transaction = pendingTransaction;
        }

        // Cancel current dialog.
        final DialogFragment progressDialog = (DialogFragment) fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);

        if (progressDialog != null) {
            transaction.remove(progressDialog);
        }

        // Only a transaction begun here is committed; a reused pendingTransaction is left for
        // onHiddenChanged to commit.
        if (pendingTransaction == null) {
            transaction.commit();
        }

        if (pullToRefreshView != null) {
            // Stops the pull-to-refresh indicator even though the message-list request may still
            // be running.
            pullToRefreshView.onRefreshComplete();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (imageList == null || position >= imageList.photos.size()) {
            return;
        }
        Intent viewImageIntent = new Intent(app, ImageDetailActivity.class);
        // All photo paths are passed with the tapped index, so the detail screen can open at that
        // photo; the array follows imageList.photos order.
        viewImageIntent.putExtra("url", extractUrls(imageList.photos));
        viewImageIntent.putExtra("extra_pos", position);
        viewImageIntent.putExtra("extra_is_from_msgr", false);
        startActivity(viewImageIntent);
    }

    /**
     * Returns null for a null collection, otherwise an array in iteration order; for example,
     * three items give paths at indices 0 to 2.
     */
    private String[] extractUrls(Collection<PhotoItem> imageList2) {
        String[] urls = null;
        if (imageList2 != null) {
            urls = new String[imageList2.size()];
            int idx = 0;
            for (PhotoItem thi : imageList2) {
                urls[idx] = thi.getPath();
                idx++;
            }
        }
        return urls;
    }

    @Override
    public void onPhotosLoaded(HistoryPayload photoList) {
        // NOTE: the fragment manager may be null if the fragment is no longer attached.
        final FragmentManager fragmentManager = getFragmentManager();
        // A load that finishes after the fragment is detached is dropped here, before any dialog
        // or grid change.
        if (fragmentManager == null) {
            return;
        }

        final FragmentTransaction transaction;
        if (pendingTransaction == null) {
            transaction = fragmentManager.beginTransaction();
        } else {
            transaction = pendingTransaction;
        }

        final DialogFragment progressDialog = (DialogFragment) fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);
        if (progressDialog != null) {
            transaction.remove(progressDialog);
        }

        if (photoList == null) {
            transaction.add(MessageDialogFragment.newInstance("Oops!", "Something went wrong while retrieving your images."),
                    MessageDialogFragment.TAG);
        } else if (photoList.thumbnails.size() > 0) {
            // Rebuilds only when the load has more thumbnails than counter. With counter 0, a load
            // of 12 thumbnails rebuilds; if 12 remain after reconciling, a later load of 12 is
            // skipped and one of 13 rebuilds. Because prepareImages changes photoList in place,
            // counter then holds the size after reconciling.
            if (ImageUtils.counter < photoList.thumbnails.size()) {
                imageList = photoList;
                imageList = prepareImages(imageList);
                ImageUtils.counter = photoList.thumbnails.size();

                gridAdapter.setPhotos(imageList);
                // This runs after setPhotos so that grid positions match the new photos list; if
                // ImageListHandler has not yet filled cachedMessages, the map stays empty until it
                // rebinds.
                bindMessages(imageList);
            }
        }

        if (pendingTransaction == null) {
            try {
                // commitAllowingStateLoss applies the dialog change even after the state is saved.
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                // Ignore, the transaction can no longer be committed
            }
        }

        if (pullToRefreshView != null) {
            pullToRefreshView.onRefreshComplete();
        }

        // Built from imageList, which may come from an earlier load when this one was skipped or
        // failed.
        if (imageList != null) {
            HashMap<Long, String> map = new HashMap<Long, String>();

            for (PhotoItem item : imageList.thumbnails) {
                // key is the start of the photo's day, in seconds
                long dateMs = DateHelper.startOfDay(new Date(((long) item.getId() * 1000))).getTime() / 1000;

                // Keeps the first thumbnail met for each day; reconcileImages sorted the
                // thumbnails when the list was last rebuilt.
                if (!map.containsKey(dateMs)) {
                    map.put(dateMs, item.getPath());
                }
            }

            if (map.size() > 0) {
                app.setThumbnailByDate(map);
            }
        }

        // Stored for reuse by onCreateView and onHiddenChanged; a null result or one with no
        // photos keeps the earlier data.
        if (photoList != null && photoList.photos.size() > 0) {
            app.setPhotoData(photoList);
        }
    }

    /**
     * Clears positionMessages on every call, so a null list or an empty cache leaves no links.
     * Positions index imageList2.photos: with photos [a, b, c] and only c cached, the map holds
     * {2: c's message}.
     */
    final void bindMessages(HistoryPayload imageList2) {
        positionMessages.clear();
        if (!cachedMessages.isEmpty() && imageList2 != null) {
            for (int ii = 0; ii < imageList2.photos.size(); ii++) {
                PhotoItem item = imageList2.photos.get(ii);
                String path = item.getPath();
                ChatMessage msg = cachedMessages.get(ImageUtils.buildCacheKey(path));
                if (msg != null) {
                    positionMessages.put(ii, msg);
                }
            }
        }

        app.setChatThreads(positionMessages);
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Changes data in place and returns the same object. With thumbnails [A, B, X] and photos [A,
     * B, C], the first pass leaves thumbnails as [A, B] and the second makes it [A, B, C], so
     * thumbnails ends up holding the items of photos, compared by PhotoItem equals;
     * smallThumbnails is only sorted.
     */
    public static HistoryPayload reconcileImages(HistoryPayload data) {
        // keep only synced photos that are still listed, then add the listed photos that are missing
        syncLists(data.thumbnails, data.photos, ListChange.REMOVE);
        syncLists(data.photos, data.thumbnails, ListChange.ADD);

        Collections.sort(data.thumbnails);
        Collections.sort(data.smallThumbnails);
        Collections.sort(data.photos);

        return data;
    }

    public static HistoryPayload prepareImages(HistoryPayload data) {
        HistoryPayload reconciledPayload = reconcileImages(data);

        return reconciledPayload;
    }

    /**
     * With REMOVE, items of pendingList that are absent from synchedList are removed from
     * pendingList. With ADD, they are appended to synchedList and pendingList is left unchanged.
     * Each contains check scans synchedList, so the cost grows with the product of the two sizes.
     */
    private static void syncLists(ArrayList<PhotoItem> pendingList, ArrayList<PhotoItem> synchedList, ListChange change) {
        ArrayList<PhotoItem> temp = new ArrayList<PhotoItem>();
        for (PhotoItem path : pendingList) {
            if (!synchedList.contains(path)) {
                // With ADD, a second equal item in pendingList is not appended again, because the
                // first copy already makes contains true.
                if (change.equals(ListChange.ADD)) {
                    synchedList.add(path);
                } else {
                    temp.add(path);
                }
            }
        }

        // Removal waits until after the loop, since removing from pendingList while iterating over
        // it would throw ConcurrentModificationException; removeAll also drops any duplicates
        // equal to a removed item.
        pendingList.removeAll(temp);
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // If commit throws, pendingTransaction stays set and is tried again the next time the
            // fragment is shown.
            if (pendingTransaction != null) {
                try {
                    pendingTransaction.commit();
                    pendingTransaction = null;
                } catch (IllegalStateException e) {
                    // Ignore, the transaction can no longer be committed
                }
            }

            if (PhotoGalleryFragment.newPhotoUploaded) {
                Log.v("rer", "hasNewPhotoUpload!");
                fetchFromS3();
                PhotoGalleryFragment.newPhotoUploaded = false;
            }

            // This rebuild skips the counter check; positions are bound to messages again. A
            // just-started S3 load replaces it later through onPhotosLoaded.
            HistoryPayload historyPayload = app.getPhotoData();
            if (historyPayload != null) {
                imageList = historyPayload;
                imageList = prepareImages(imageList);
                gridAdapter.setPhotos(imageList);
                bindMessages(imageList);
            }

            // Refetches the message list only when no request is running and the application holds
            // no chat threads.
            if (!isLoading && (app.getChatThreads() == null || app.getChatThreads().size() == 0)) {
                fetchImageList();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(app, getString(R.string.flurryAPIKey));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(app);
    }

    public void onClickPlus(View v) {
        MessengerFragment.isPhotoPending = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pullToRefreshView != null) {
            // Stops a refresh indicator that would otherwise keep spinning when the fragment
            // pauses mid-load.
            pullToRefreshView.onRefreshComplete();
        }
    }
}
