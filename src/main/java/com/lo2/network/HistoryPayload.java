/*
 * Serializable holder for one load's results: full photos, thumbnails and small thumbnails, each
 * starting as an empty list.
 */
package com.lo2.network;

import com.lo2.photos.PhotoItem;

import java.io.Serializable;
import java.util.ArrayList;

public class HistoryPayload implements Serializable{
   public ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>(); // full photos
   public ArrayList<PhotoItem> thumbnails = new ArrayList<PhotoItem>(); // thumbs
   public ArrayList<PhotoItem> smallThumbnails = new ArrayList<PhotoItem>(); // small images

   public HistoryPayload() {

   }
}
