/*
 * Holds one place's name, address, street address, phone, website and coordinates for the location
 * screens. It is filled either field by field through setters, as the geocoder and intent-extra
 * paths do, or copied from a Places API Place by the second constructor. Text fields start as "",
 * so unset text reads as empty unless a setter stores null.
 */
package com.lo2.location;

public class PlaceInfo
{
	private String name = "";
	private String address = "";
	private String streetAddress = "";
	private String phone = "";
	private String website = "";
	/**
	 * Coordinates are 0.0 until set.
	 */
	private double latitude;
	private double longitude;

	public PlaceInfo()
	{
	}

	public PlaceInfo(com.google.android.gms.location.places.Place place)
	{
		// Name is read without a null check; a missing address stays "". streetAddress is set only
		// through its setter.
		this.name = place.getName().toString();
		if (place.getAddress() != null)
		{
			this.address = place.getAddress().toString();
		}
		this.latitude = place.getLatLng().latitude;
		this.longitude = place.getLatLng().longitude;

		// Phone and website likewise stay "" when the Place has none; the website Uri is stored as
		// its string form.
		if (place.getPhoneNumber() != null)
		{
			this.phone = place.getPhoneNumber().toString();
		}

		if (place.getWebsiteUri() != null)
		{
			this.website = place.getWebsiteUri().toString();
		}
	}

	public String getName()
	{
		return name;
	}

	public String getAddress()
	{
		return address;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getWebsite()
	{
		return website;
	}

	public String getStreetAddress()
	{
		return streetAddress;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public void setWebsite(String website)
	{
		this.website = website;
	}

	public void setStreetAddress(String streetAddress)
	{
		this.streetAddress = streetAddress;
	}

}
