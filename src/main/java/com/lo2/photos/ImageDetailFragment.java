/*
 * Shows one photo, chosen by the resId argument, loaded through the host ImageDetailActivity's
 * ImageWorker. It also sets a favorite toggle from chat messages held in the application object.
 * Arguments set by newInstance are read in onCreate. onCreateView then finds the views, and
 * onActivityCreated loads the bitmap and updates the toggle. saveImage and shareImage load the
 * bitmap again if it is still null. Both write a JPEG file and share imageFile, so once either has
 * written a file, shareImage sends that same file.
 */
package com.lo2.photos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.ImageUtils;
import com.lo2.imagecache.loader.ImageCacheHelper;
import com.lo2.imagecache.ImageWorker;
import com.lo2.e.message.ChatMessage;
import com.lo2.messenger.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageDetailFragment extends Fragment {
	private int resId;
	private ImageView photoView;
	private ImageWorker imageLoader;
	private boolean boolExtra;
	private Bitmap bitmap;
	File imageFile;
	private ImageView favoriteView;
	public static ImageDetailFragment newInstance(int resId, boolean boolExtra) {
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		args.putInt("resId", resId);
		args.putBoolean("boolExtra", boolExtra);
		f.setArguments(args);
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, resId becomes -1 and boolExtra becomes false.
		resId = getArguments() != null ? getArguments().getInt("resId") : -1;
		boolExtra = getArguments() != null ? getArguments().getBoolean("boolExtra") : false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		photoView = (ImageView) v.findViewById(R.id.imageView);
		// By default, tapping the photo opens the host's options menu. onActivityCreated may
		// replace this listener.
		photoView.setOnClickListener(new OptionsMenuClickListener(this));
		
		favoriteView = (ImageView)v.findViewById(R.id.favoriteToggle);

		return v;
	}

	/**
	 * Can run before onCreateView or after the fragment is detached, so it returns early when
	 * either reference is missing. A favorite value of null means no message was found, and the
	 * toggle is then hidden.
	 */
	public void updateFavoriteToggle()
	{
		if(favoriteView == null || getActivity() == null)
		{
			return;
		}
		Boolean favorite = null;
		ChatMessage currentChat = ((LifeOfTwo)getActivity().getApplicationContext()).getCurrentChat();
		// When boolExtra is true, the current chat decides the state. If boolExtra is true but
		// there is no current chat, the else branch checks !boolExtra, which is false, so favorite
		// stays null and the toggle is hidden.
		if(boolExtra && currentChat != null)
		{
			favorite = !currentChat.isRead();
		}
		else
		{
			SparseArray<ChatMessage> threadMap = ((LifeOfTwo)getActivity().getApplicationContext()).getChatThreads();
			if(!boolExtra && threadMap != null)
			{
				// Messages in the thread map are looked up by the photo's resId.
				ChatMessage chatMessage = threadMap.get(resId);
				if(chatMessage != null)
				{
					favorite = !chatMessage.isRead();
				}
			}
		}
		if(favorite == null)
		{
			favoriteView.setVisibility(View.GONE);
		}
		else
		{
			// An unread message gives favorite true, which shows the photo_favorite_off drawable.
			// A read message gives false, which shows photo_favorite_on.
			favoriteView.setImageResource(favorite ? R.drawable.photo_favorite_off :  R.drawable.photo_favorite_on);
			// A new listener is created on each update, so a click always passes the value just
			// computed.
			favoriteView.setOnClickListener(new FavoriteClickListener(this, favorite));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only an ImageDetailActivity host provides the loader. With any other host, imageLoader
		// and bitmap stay null until saveImage or shareImage fetch them.
		if (ImageDetailActivity.class.isInstance(getActivity())) {
			imageLoader = ((ImageDetailActivity) getActivity()).getImageLoader();
			bitmap = imageLoader.loadBitmap(resId, photoView);
			updateFavoriteToggle();
		}

		// Pass clicks on the ImageView to the parent activity to handle
		if (View.OnClickListener.class.isInstance(getActivity()) && ImageCacheHelper.isEnabled()) {
			// Replaces the options-menu listener set in onCreateView, but only when the host
			// itself handles clicks and the image cache is enabled.
			photoView.setOnClickListener((View.OnClickListener) getActivity());
		}
	}

	/**
	 * Releases the displayed image through ImageWorker and drops the view reference, so the view
	 * must exist when this is called.
	 */
	public void recycleImage() {
		ImageWorker.recycle(photoView);
		photoView.setImageDrawable(null);
		photoView = null;
	}
	
	/**
	 * Returns the absolute path of a newly created JPEG at quality 85. It returns null when no
	 * bitmap can be loaded or when creating or writing the file throws. Each successful call also
	 * stores the file in imageFile for shareImage.
	 */
	public String saveImage() {
		if(bitmap == null) {
			// Fetches the loader lazily when onActivityCreated did not set it. This cast requires
			// an ImageDetailActivity host.
			if(imageLoader == null) imageLoader = ((ImageDetailActivity) getActivity()).getImageLoader();
			bitmap = imageLoader.loadBitmap(resId, photoView);
		}
		if(bitmap != null) {
			
			try {
				//Write file
				imageFile = ImageUtils.createOutputFile(1);
				imageFile.createNewFile();
				FileOutputStream stream = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
	
				// The stream is flushed and closed before the path is returned, so the file is
				// complete when the caller reads it.
				stream.flush();
				stream.close();
				return imageFile.getAbsolutePath();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Reuses imageFile when it is already set. Otherwise it loads the bitmap and, if one is
	 * available, writes it as a JPEG before sharing. While the bitmap is still unavailable, it
	 * only shows a toast and no chooser opens.
	 */
	public void shareImage() {
	    //Share Intent
	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("image/jpeg");
	    if(imageFile == null) {
	    	if(bitmap == null) {
	    		if(imageLoader == null) imageLoader = ((ImageDetailActivity) getActivity()).getImageLoader();
	    		bitmap = imageLoader.loadBitmap(resId, photoView);
	    	}
	    	
	    	if(bitmap == null) {
	    		Toast.makeText(getActivity(), getString(R.string.pleaseWaitImage), Toast.LENGTH_SHORT).show();
	    	} else {
	    	
				try {
					imageFile = ImageUtils.createOutputFile(1);
					
					//Write file
					imageFile.createNewFile();
					FileOutputStream stream = new FileOutputStream(imageFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
		
					stream.flush();
					stream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	
			}
	    }
	    
	    
	    //Share image
	    if(imageFile != null) {
			// The file is shared through a file Uri placed in EXTRA_STREAM of the ACTION_SEND
			// intent.
			Uri uri = Uri.fromFile(imageFile);
			share.putExtra(Intent.EXTRA_STREAM, uri);

			Log.d("URI", uri + "");
			startActivity(Intent.createChooser(share, "Share via"));
	    }
	}
	public ImageView getFavoriteView()
	{
		return this.favoriteView;
	}
	public int getResId()
	{
		return resId;
	}


}
