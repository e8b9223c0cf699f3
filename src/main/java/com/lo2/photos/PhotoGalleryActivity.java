/*
 * Shows the user's and the partner's photos in a pull-to-refresh grid and opens a tapped photo in
 * ImageDetailActivity. Photo data reaches onPhotosLoaded either from the copy cached on the
 * application object or from an AsyncPhotoLoader run over both users' uuids. Each payload is
 * normalized by syncLists and sorting, then bound to the grid by refreshAdapter, which links
 * positions to chat messages found in cachedPhotos. Started with the useBackButton extra, the
 * screen becomes a single-day view: it filters the payload to the day in the "date" extra and
 * alerts when that day has no photos.
 */
package com.lo2.photos;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lo2.base.BaseActivity;
import com.lo2.base.HeaderType;
import com.lo2.base.LifeOfTwo;
import com.lo2.e.message.ChatMessage;
import com.lo2.fragments.MessengerFragment;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.ImageUtils;
import com.lo2.helpers.ViewUtils;
import com.lo2.messenger.R;
import com.lo2.network.AsyncPhotoLoader;
import com.lo2.network.HistoryPayload;
import com.lo2.network.MessengerListener;
import com.lo2.network.TwyxtApi;
import com.veltazo.ui.MessageDialogFragment;
import com.veltazo.ui.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Displays the photos uploaded by the user and the partner in a grid. Tapping on a photo
 * opens it in ImageDetailActivity.
 */
public class PhotoGalleryActivity extends BaseActivity implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener, MessengerListener {

  static final String TAG = PhotoGalleryActivity.class.getSimpleName();

  private LifeOfTwo app = null;
  /**
   * preferences and appContext are static, so they are shared across instances. preferences is
   * assigned in onCreate, which must run before loadPhotos or fetchImageList.
   */
  private static SharedPreferences preferences = null;
  /**
   * When set, the next onResume shows the refresh indicator, reloads the photos and clears the
   * flag; onCreate also clears it.
   */
  public static boolean hasNewPhotoUpload = false;
  private static Context appContext;

  private PhotoGridAdapter gridAdapter;
  private PullToRefreshGridView pullToRefresh;
  private GridView gridView;
  private final boolean isActive = true;
  /**
   * Kept so that cancelling the progress dialog can stop the load. cancel(false) does not
   * interrupt work already running.
   */
  private AsyncTask<?, ?, ?> loadTask;
  private int pendingCount = 0;
  /**
   * When non-null, dialog changes join this pending transaction, which onResume commits, instead
   * of being committed at once.
   */
  private FragmentTransaction fragmentTransaction = null;

  /**
   * This is the full normalized payload last applied. In single-day mode it is the source of
   * filteredPhotos.
   */
  HistoryPayload photoList;

  /**
   * Chat messages of cached photos, keyed by cache key.
   */
  HashMap<String, ChatMessage> cachedPhotos;

  /** Maps gallery positions to their chat messages. */
  private SparseArray<ChatMessage> positionToPhotoMap;
  /**
   * Checked in onResume: while it is false, an empty application position map triggers another
   * archive fetch.
   */
  boolean loadedOnce;

  /**
   * A new client is created on every loadPhotos call.
   */
  private AmazonS3Client s3Client;

  public PhotoGalleryActivity() {
    super();
    cachedPhotos = new HashMap<>();
    positionToPhotoMap = new SparseArray<>();
    loadedOnce = false;
  }

  @Override
  public void onLoadStarted() {

  }

  /**
   * Starts an AsyncPhotoLoader over the stored user and partner uuids. A uuid that is not stored
   * is skipped, so the list can hold zero, one or two entries. The loader is kept in loadTask so
   * onCancel can stop it.
   */
  public void loadPhotos() {
    String accessId= getString(R.string.aws_access_ID);
    String secretKey= getString(R.string.aws_secret_key);
    s3Client = new AmazonS3Client(new BasicAWSCredentials(accessId, secretKey));
    ImageUtils.useS3Endpoint(this, s3Client);
    ArrayList<String> uuids = new ArrayList<>();
    String uuid = preferences.getString("userUUID", null);
    String partnersUuid = preferences.getString("partnerUUID", null);
    if (uuid != null) {
      uuids.add(uuid);
    }
    if (partnersUuid != null) {
      uuids.add(partnersUuid);
    }

    AsyncPhotoLoader loader = new AsyncPhotoLoader(uuids, this, s3Client, this);
    loader.execute();
    loadTask = loader;
  }

  public void fetchImageList() {
    String email = preferences.getString("userLO2Email", null);
    String token = preferences.getString("access_token", null);

    Log.v(TAG, "Fetching image list...");
    // Uses DateHelper.getCorrectedTime() as the time argument; the answer goes to a
    // PhotoGalleryResponseHandler bound to this activity.
    TwyxtApi.getArchivedMessages(email, token, DateHelper.getCorrectedTime(), null, 100, false, true, new PhotoGalleryResponseHandler(this));
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    if (loadTask != null) {
      loadTask.cancel(false);
    }

    FragmentManager fragmentManager = getSupportFragmentManager();

    FragmentTransaction localFragmentTransaction;

    if (fragmentTransaction == null) {
      localFragmentTransaction = fragmentManager.beginTransaction();
    } else {
      localFragmentTransaction = fragmentTransaction;
    }

    DialogFragment progressDialog = (DialogFragment) fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);
    if (progressDialog != null) {
      localFragmentTransaction.remove(progressDialog);
    }

    if (fragmentTransaction == null) {
      localFragmentTransaction.commit();
    }

    if (pullToRefresh != null) {
      pullToRefresh.onRefreshComplete();
    }
  }

  public void onClickBack(View v) {
    finish();
  }

  /**
   * In back-button mode this finishes the screen; otherwise it only suppresses the transition
   * animation.
   */
  public void onClickHome(View v) {
    if (useBackButton) {
      onClickBack(null);
    }
    if (!useBackButton) {
      overridePendingTransition(0, 0);
    }
  }

  private boolean useBackButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Header type and navigation mode are chosen before super.onCreate: a back header with
    // standard navigation in back-button mode, or the standard header with tabs otherwise.
    useBackButton = getIntent().getBooleanExtra("useBackButton", false);
    setHeaderType(useBackButton ? HeaderType.BACK : HeaderType.STANDARD);
    setNavigationMode(useBackButton ? ActionBar.NAVIGATION_MODE_STANDARD : ActionBar.NAVIGATION_MODE_TABS);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.fragment_photo_gallery);

    ViewUtils.applyStatusBarTint(this, R.color.red, true);

    // Resetting the static counter lets the first non-empty payload in normal mode be applied. For
    // example, after a 12-thumbnail payload, a later one with 12 thumbnails is skipped and one
    // with 13 is applied.
    ImageUtils.counter = 0;

    // Make sure volume controls are mapped to media stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    preferences = getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
    app = (LifeOfTwo) getApplicationContext();

    View root = findViewById(android.R.id.content).getRootView();
    root.setDrawingCacheEnabled(false);

    pullToRefresh = (PullToRefreshGridView) findViewById(R.id.gallery_list);
    gridView = pullToRefresh.getRefreshableView();
    pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
    pullToRefresh.setOnRefreshListener(new PhotoGalleryRefreshListener(this));

    gridAdapter = PhotoGridAdapter.create(this, gridView);
    gridView.setOnItemClickListener(this);
    // The archive fetch always starts here. The photo load only runs when the application holds no
    // photo data; otherwise the cached data is applied at once.
    fetchImageList();

    final HistoryPayload payload = app.getPhotoData();
    if (payload == null) {
      loadPhotos();
    } else {
      onPhotosLoaded(payload);
    }

    hasNewPhotoUpload = false;
    // The static appContext holds this activity instance, not the application context.
    appContext = this;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // Taps index the list the grid shows: filteredPhotos in single-day mode, photoList otherwise.
    // Positions past its end are ignored.
    HistoryPayload photos = useBackButton ? filteredPhotos : photoList;
    if (photos != null && position < photos.photos.size()) {
      Intent i = new Intent(this, ImageDetailActivity.class);
      // The detail screen receives every url of that list plus the tapped index, so it pages
      // within the same list. A false messenger flag makes it use the position map.
      i.putExtra("url", toUrlArray(photos.photos));
      i.putExtra("extra_pos", position);
      i.putExtra("extra_is_from_msgr", false);
      startActivity(i);
    }
  }

  private String[] toUrlArray(Collection<PhotoItem> col) {
    // Returns null for a null collection; otherwise it returns the paths in iteration order.
    String[] ret = null;
    if (col != null) {
      ret = new String[col.size()];
      int i = 0;
      for (PhotoItem item : col) {
        ret[i++] = item.getPath();
      }
    }
    return ret;
  }

  HistoryPayload filteredPhotos;

  @Override
  public void onPhotosLoaded(HistoryPayload payload) {
    FragmentManager fragmentManager = getSupportFragmentManager();

    FragmentTransaction localFragmentTransaction;

    if (fragmentTransaction == null) {
      localFragmentTransaction = fragmentManager.beginTransaction();
    } else {
      localFragmentTransaction = fragmentTransaction;
    }

    // The progress dialog is removed whether or not a payload arrived.
    DialogFragment progressFragment = (DialogFragment) fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);
    if (progressFragment != null) {
      localFragmentTransaction.remove(progressFragment);
    }

    // A null payload swaps the progress dialog for an error dialog and leaves the grid as it was.
    if (payload == null) {
      localFragmentTransaction.add(MessageDialogFragment.newInstance("Oops!", "Something went wrong while retrieving your images."), MessageDialogFragment.TAG);
    } else {
      if (useBackButton) {
        photoList = payload;
        // normalizePhotoList sorts the payload in place and returns the same object, so payload
        // and photoList both hold the normalized lists.
        photoList = normalizePhotoList(photoList);
        Date date = (Date) getIntent().getSerializableExtra("date");
        filteredPhotos = new HistoryPayload();

        if (photoList != null) {
          // photos, thumbnails and smallThumbnails are read by the same index; a missing small
          // thumbnail is replaced by the thumbnail. The "date" extra must be present.
          for (int i = 0; i < photoList.thumbnails.size(); i++) {
            PhotoItem item = photoList.thumbnails.get(i);
            Log.i("AAAAAA", "Current Date: " + date.toString());
            Log.i("AAAAAA", "Last Modified:" + item.getDate().toString());
            if (DateHelper.isSameDay(item.getDate(), date)) {
              filteredPhotos.photos.add(photoList.photos.get(i));
              filteredPhotos.thumbnails.add(item);
              filteredPhotos.smallThumbnails.add(i < photoList.smallThumbnails.size() ? photoList.smallThumbnails.get(i) : item);
            }
          }
          gridAdapter.setPhotos(filteredPhotos);
          refreshAdapter(filteredPhotos);

          // The grid is still refreshed with the empty day before the alert is shown.
          if (filteredPhotos.photos.size() == 0) {
            showAlert("Uh oh!", "No photo was uploaded this day");
          }
        }
      } else {
        // In normal mode a payload is applied only when it has more thumbnails than
        // ImageUtils.counter, which then takes the new count.
        if (payload.thumbnails.size() > 0) {
          if (ImageUtils.counter < payload.thumbnails.size()) {
            photoList = payload;
            photoList = normalizePhotoList(photoList);
            ImageUtils.counter = payload.thumbnails.size();
            gridAdapter.setPhotos(photoList);
            refreshAdapter(photoList);
          }
        }
      }
    }

    if (fragmentTransaction == null) {
      // commitAllowingStateLoss applies the dialog change even after the state is saved.
      try {
        localFragmentTransaction.commitAllowingStateLoss();
      } catch (IllegalStateException e) {
      }
    }

    if (pullToRefresh != null) {
      pullToRefresh.onRefreshComplete();
    }

    if (photoList != null) {
      HashMap<Long, String> map = new HashMap<>();
      for (PhotoItem item : photoList.thumbnails) {
        // Thumbnail ids are read as seconds: multiplied by 1000 for the Date, cut to the start of
        // the day, then divided back. Each day keeps the path of the first thumbnail met, so
        // several photos from one day give a single entry.
        long date = DateHelper.startOfDay(new Date(item.getId() * 1000L)).getTime()/1000L;
        if (!map.containsKey(date)) {
          map.put(date, item.getPath());
        }
      }
      // An empty map is not stored, so the application keeps its earlier thumbnails by date.
      if (map.size() > 0) {
        app.setThumbnailByDate(map);
      }
    }
    // Only a payload with photos replaces the application's photo data; an empty one leaves the
    // earlier data in place.
    if (payload!=null && payload.photos.size()> 0) {
      app.setPhotoData(payload);
    }
  }

  /**
   * Positions get a chat message only when the photo's cache key is in cachedPhotos. The map is
   * rebuilt for this list and stored in the app even when nothing was added.
   */
  void refreshAdapter(HistoryPayload photoList) {
    positionToPhotoMap.clear();
    if (!cachedPhotos.isEmpty()) {
      if (photoList != null) {
        for (int i = 0; i < photoList.photos.size(); i++) {
          PhotoItem item = photoList.photos.get(i);
          // Lookups use ImageUtils.buildCacheKey of the photo path, so a cachedPhotos entry is
          // found only when its key was built the same way.
          ChatMessage photoMessage = cachedPhotos.get(ImageUtils.buildCacheKey(item.getPath()));
          if (photoMessage != null) {
            positionToPhotoMap.put(i, photoMessage);
          }
        }
      }
    }
    // Stored as the application's chat threads, which ImageDetailActivity reads as its
    // position-to-message map.
    app.setChatThreads(positionToPhotoMap);
    gridAdapter.notifyDataSetChanged();
  }

  /**
   * Brings the photo lists of a <tt>HistoryPayload</tt> in line with each other
   * and sorts them.
   *
   * @param photoList the <tt>HistoryPayload</tt> to sort
   * @return the sorted <tt>HistoryPayload</tt>
   */
  public static HistoryPayload sortPhotoList(HistoryPayload photoList) {
    // First, dated entries with no equal photo are dropped. Then photos missing from the dated
    // list are appended. E.g. dated {A,B,X} and photos {A,B,C} end as {A,B,C} for both. Small
    // thumbnails are only sorted.
    syncLists(photoList.thumbnails, photoList.photos, FavoriteAction.REMOVE);
    syncLists(photoList.photos, photoList.thumbnails, FavoriteAction.ADD);

    // Each list is sorted by PhotoItem's natural order on its own; the lists are not sorted
    // against each other.
    Collections.sort(photoList.thumbnails);
    Collections.sort(photoList.smallThumbnails);
    Collections.sort(photoList.photos);

    return photoList;
  }

  public static HistoryPayload normalizePhotoList(HistoryPayload photoList) {
    return sortPhotoList(photoList);
  }

  /**
   * Items of photoList1 that have no equal item in photoList2 are either appended to photoList2
   * (ADD) or removed from photoList1 (REMOVE). Removal waits until after the loop so the iterator
   * stays valid.
   */
  private static void syncLists(ArrayList<PhotoItem> photoList1, ArrayList<PhotoItem> photoList2, FavoriteAction action) {
    PhotoItem item;
    Iterator<PhotoItem> it = photoList1.iterator();
    ArrayList<PhotoItem> temp = new ArrayList<>();
    while (it.hasNext()) {
      // contains uses PhotoItem.equals. With ADD, an item that is repeated in photoList1 and
      // missing from photoList2 is appended once for each occurrence.
      if (!photoList2.contains((item = it.next()))) {
        if (action.equals(FavoriteAction.ADD)) {
          photoList2.add(item);
        } else {
          temp.add(item);
        }
      }
    }
    // removeAll drops every element equal to a collected item, including repeats.
    photoList1.removeAll(temp);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!useBackButton) {
      overridePendingTransition(0, 0);
    }
    // A pending transaction is committed and cleared. If commit throws IllegalStateException, the
    // exception is ignored and the field stays set.
    try {
      if (fragmentTransaction != null) {
        fragmentTransaction.commit();
        fragmentTransaction = null;
      }
    } catch (IllegalStateException e) {
    }

    app.setCurrentActivity(this);
    // A new upload flagged since the last resume starts a reload with the refresh indicator
    // showing.
    if (hasNewPhotoUpload) {
      Log.v("rer", "hasNewPhotoUpload!");
      pullToRefresh.setRefreshing();
      loadPhotos();
      hasNewPhotoUpload = false;
    }

    HistoryPayload temp = app.getPhotoData();
    // In back-button mode the cached list is not applied, so the grid keeps the day's filtered
    // photos, less those no longer cached (deleted). Positions are bound to messages again.
    if (temp != null && !useBackButton) {
      photoList = temp;
      photoList = normalizePhotoList(photoList);
      gridAdapter.setPhotos(photoList);
      refreshAdapter(photoList);
    } else if (temp != null && filteredPhotos != null) {
      // retainAll keeps only the photos still equal to one in the cached list.
      filteredPhotos.photos.retainAll(temp.photos);
      gridAdapter.setPhotos(filteredPhotos);
      refreshAdapter(filteredPhotos);
    }
    openFragment(3, "current_view_photos");

    if (!loadedOnce) {
      // An absent or empty application position map triggers another archive fetch so messages can
      // be linked again.
      if (app.getChatThreads() == null || app.getChatThreads().size() == 0) {
        fetchImageList();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // In back-button mode back just finishes; otherwise the base class handles it.
    if (useBackButton) {
      onClickBack(null);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The analytics session runs from onStart to onStop.
    FlurryAgent.onStartSession(this, getString(R.string.flurryAPIKey));
  }

  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

  public void onClickPlus(View v) {
    // Marks a photo as pending for the messenger before switching to its tab.
    MessengerFragment.isPhotoPending = true;
    onClickTabMessenger(v);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops the refresh animation so it does not stay spinning while the screen is paused.
    if (pullToRefresh != null) {
      pullToRefresh.onRefreshComplete();
    }
  }

  /**
   * Chat, partner and sync events from the base class are ignored on this screen.
   */
  @Override
  protected void onChatMessage(Intent i) {}

  @Override
  protected void onPartnerStatusChanged(Intent i) {}

  @Override
  protected void onPartnerEventReceived(Intent i) {}

  @Override
  protected void onSyncRequested(Intent i) {}

}
