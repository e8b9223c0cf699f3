/*
 * Photo record holding a path, an optional date and a numeric id parsed from its URL. Items sort
 * newest first, with undated items last. Two items are equal when their ids match, and an item
 * also equals a String equal to its path.
 */
package com.lo2.photos;

import java.io.Serializable;
import java.util.Date;

public class PhotoItem implements Serializable, Comparable{

	private Date date;
	private boolean favorite = false;
	private long id;
	private final String path;
	/**
	 * Any argument that is not a PhotoItem throws ClassCastException here.
	 */
	@Override
	public int compareTo(Object another) {
		return compareDates((PhotoItem) another);
	}
	public PhotoItem(String path)
	{
		this.path = path;
	}
	public String getPath()
	{
		return path;
	}
	/**
	 * For example, if this item's date is later than another's, the result is -1, so this item
	 * comes first when sorted.
	 */
	public int compareDates(PhotoItem another)
	{
		// An item without a date sorts after every dated item.
		if(this.getDate() == null || another.getDate() == null) return this.getDate() == null ? (another.getDate() == null ? 0 : 1) : -1;
		
		//descending
		if(this.getDate().after(another.getDate())) return -1;
		else if(this.getDate().before(another.getDate())) return 1;
		else return 0;
	}
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
	/**
	 * id stays 0 until this method parses a number. equals and hashCode both rely on id, so items
	 * that were never parsed all equal one another.
	 */
	public void parseId(String url)
	{
		if(url != null)
		{
			try
			{
				// Takes the text between the last '/' or '_' and the last '.', e.g.
				// "x/img_123.jpg" gives 123; bad indexes or non-numeric text give 0.
				id = Long.parseLong(url.substring(Math.max(url.lastIndexOf("/"), url.lastIndexOf('_')) + 1, url.lastIndexOf('.')));
			} catch(StringIndexOutOfBoundsException e) {
				id = 0;
			} catch(NumberFormatException e) {
				id = 0;
			}
		} else {
			id = 0;
		}
	}
	public long getId()
	{
		return id;
	}
	@Override
	public boolean equals(Object item)
	{
		if(item instanceof PhotoItem)
		{
			// Paths are not compared here, so two files with the same parsed id count as equal.
			return this.id == ((PhotoItem) item).getId();
		}
		else if(item instanceof String && this.path != null)
		{
			return this.path.equals(item);
		}
		else
		{
			return super.equals(item);
		}
	
	}
	@Override
	public int hashCode()
	{
		// The long id is cut to an int. Equal ids still give equal hashes, which keeps hashCode
		// consistent with equals between PhotoItems.
		return (int)this.id;
	}
	@Override
	public String toString()
	{
		return this.path;
	}
}
