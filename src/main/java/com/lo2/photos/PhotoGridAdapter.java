/*
 * Adapter for a four-column GridView of PhotoItems with square cells. The cell size is recomputed
 * whenever a global layout changes the grid's size. At least 24 cells are shown, padded up to a
 * full last row. Padding cells, and photos outside filterDate's day, are drawn as placeholders.
 * Bitmaps come from the AQuery memory cache when present; otherwise they load asynchronously
 * through GridImageListener, which checks each cell's tag. The static instance tracks the adapter
 * whose grid is currently attached.
 */
package com.lo2.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.common.collect.Lists;
import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.HomeActivity;
import com.lo2.helpers.DateHelper;
import com.lo2.e.message.ChatMessage;
import com.lo2.messenger.R;
import com.lo2.network.HistoryPayload;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter implements ViewTreeObserver.OnGlobalLayoutListener {
    private final GridView gridView;
    private final Context context;
    private final AbsListView.LayoutParams cellParams;

    /**
     * Sets the cell width, the padding to full rows, and the target decode width of each image.
     */
    private static final int NUM_COLUMNS = 4;

    private int lastWidth = 0;
    private int lastHeight = 0;
    /**
     * Set by create and on attach. On detach it is cleared only if it still points to this
     * adapter, so an older adapter's detach cannot clear a newer one.
     */
    private static PhotoGridAdapter instance;
    
    /**
     * Holds the payload's own list, while visiblePhotos holds a copy that the adapter draws from.
     */
    private List<PhotoItem> allPhotos;
    private List<PhotoItem> visiblePhotos;
    private int columnWidth = 0;
    /**
     * When null, every photo shows. Otherwise, photos dated on a different day become placeholders
     * but keep their positions.
     */
    private Date filterDate = null;
    
    private int placeholderColor;
    
    private com.androidquery.AQuery imageLoader;

    public static PhotoGridAdapter create(Context context, GridView gridView) {
        instance = new PhotoGridAdapter(context, gridView);
        return instance;
    }

    private PhotoGridAdapter(Context context, GridView gridView) {
        // setAdapter runs before visiblePhotos is assigned. getCount's null check returns 24 if
        // the grid asks for a count during this call.
        gridView.setAdapter(this);
        this.context = context;
        visiblePhotos = Lists.newArrayList();
        
        this.gridView = gridView;
        this.cellParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        // Each layout pass calls onGlobalLayout, which resizes the columns when the grid's size
        // has changed.
        this.gridView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.gridView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removing before adding keeps exactly one registration on the attached view's
                // tree observer, even across repeated attaches.
                v.getViewTreeObserver().removeGlobalOnLayoutListener(PhotoGridAdapter.this);
                v.getViewTreeObserver().addOnGlobalLayoutListener(PhotoGridAdapter.this);
                instance = PhotoGridAdapter.this;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(PhotoGridAdapter.this);
                if (instance == PhotoGridAdapter.this) {
                    instance = null;
                }
            }
        });
        // Before the first layout the grid width is usually 0, which gives MATCH_PARENT cells
        // until a real size is known.
        updateColumnWidth();
        
        this.placeholderColor = this.context.getResources().getColor(R.color.photo_placeholder);
        
        imageLoader = new com.androidquery.AQuery(this.context);
        
    }
 


    /**
     * Never fewer than 24 cells. Above 24, the count rounds up to a multiple of 4: 25 photos gives
     * 25 % 4 = 1, so 25 + 4 - 1 = 28 cells; 10 photos still gives 24.
     */
    @Override
    public int getCount() {
    	if(visiblePhotos == null)
    	{
    		return 24;
    	}
    	int size = visiblePhotos.size();
    	 
    	if(24 < size)
    	{
    		int rem = size % NUM_COLUMNS;
    		if(rem == 0) return size;
    		else return size + NUM_COLUMNS - rem;
    	}
    	else
    	{
    		return 24;
    	}
    }

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }
    /**
     * Returns null for padding positions at or past the list size, and getView draws those as
     * placeholders.
     */
    public PhotoItem getPhoto(int position) {
    	if(position < visiblePhotos.size())
    	{
    		return visiblePhotos.get(position);
    	} else
    	{
    		return null;
    	}
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoCellHolder holder;
        if (convertView == null) {
        	// Inflated without a parent, so the view gets no layout params from the grid. They are
        	// set explicitly below.
        	convertView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.photo_gallery_cell, null);
            
            holder = new PhotoCellHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.photo_gallery_cell_image_slot);
            holder.favoriteToggle = (ImageView) convertView.findViewById(R.id.favoriteToggle);
        
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.photo_gallery_cell_progress_bar);
            // All cells share one params object, so a height change in updateColumnWidth reaches
            // every cell on its next layout.
            convertView.setLayoutParams(cellParams);
            convertView.setTag(holder);
        } else {
            holder = (PhotoCellHolder) convertView.getTag();
        }

        PhotoItem img = getPhoto(position);
        // Placeholder: the spinner, image and toggle are hidden, and only the background color
        // shows.
        if (img == null || (filterDate != null && !DateHelper.isSameDay(img.getDate(), filterDate))) {
        	holder.progressBar.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.favoriteToggle.setVisibility(View.GONE);
            convertView.setBackgroundColor(placeholderColor);
        } else
        {
        	holder.progressBar.setVisibility(View.VISIBLE);
        	holder.image.setVisibility(View.VISIBLE);
        	holder.favoriteToggle.setVisibility(View.VISIBLE);
        	String key = img.getPath();
        	// The tag is the path the image was requested for. GridImageListener compares against
        	// it to drop results for a recycled cell.
        	holder.image.setTag(key);
        	// Images are decoded at a quarter of the screen width; for example, a 1080 px screen
        	// gives 270 px.
        	Bitmap bm = imageLoader.getCachedImage(key, HomeActivity.screenWidth/(NUM_COLUMNS));
        	if(bm != null)
        	{
        		holder.image.setImageBitmap(bm);
        	}
        	else 
        	{
        		((com.androidquery.AQuery) imageLoader.id(holder.image).progress(R.id.photo_gallery_cell_progress_bar)).image(key, true, true, HomeActivity.screenWidth/(NUM_COLUMNS), -1, new GridImageListener(this).targetWidth(HomeActivity.screenWidth/(NUM_COLUMNS)).rotate(true));
        	}
        	
        	// The favorite mark is looked up by the cell's position. It shows only when a message
        	// exists at that position and reports isRead() as true; in every other case it is
        	// hidden.
        	SparseArray<ChatMessage> threadMap = ((LifeOfTwo)context.getApplicationContext()).getChatThreads();
			if(threadMap != null)
			{
				ChatMessage chatMessage = threadMap.get(position);
				if(chatMessage != null)
				{
					holder.favoriteToggle.setVisibility(chatMessage.isRead() ? View.VISIBLE:View.GONE);
				}
				else
				{
					holder.favoriteToggle.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.favoriteToggle.setVisibility(View.GONE);
			}
        }
        return convertView;
    }

    @Override
    public void onGlobalLayout() {
        updateColumnWidth();
    }

    /**
     * Work happens only when the width or height changed since the last call. A 1080 px wide grid
     * gives 1080 / 4 - 12 = 258 px for both the column width and the cell height. A width of 0
     * gives MATCH_PARENT for both.
     */
    public void updateColumnWidth() {
        int w = gridView.getWidth();
        int h = gridView.getHeight();
        if (w != lastWidth || h != lastHeight) {
            lastWidth = w;
            lastHeight = h;
            columnWidth = lastWidth == 0 ? ViewGroup.LayoutParams.MATCH_PARENT :lastWidth / (NUM_COLUMNS) - 12;
            cellParams.height = columnWidth;
            gridView.setColumnWidth(columnWidth);
        }
    }
    /**
     * visiblePhotos is a new list copied from the payload, so changing it leaves payload.photos
     * untouched. notifyDataSetChanged then rebinds every cell.
     */
    public void setPhotos(HistoryPayload payload) {
        visiblePhotos = new ArrayList<PhotoItem>(payload.photos);
        this.allPhotos = payload.photos;
        notifyDataSetChanged();
    }
   
}
