/*
 * Keeps the latest location fix and a status text, as the callbacks of an Android
 * LocationListener. Getters give zero coordinates, zero speed and an accuracy of 999 until the
 * first fix arrives. Enable and disable events replace the status text until the next fix
 * overwrites it.
 */
package com.gi.vpt;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class GPSInfo implements LocationListener
{
	private double Lat=0.0;
	private double Lon=0.0;
	private float mSpeed=0f;
	float mAccuracy=999.0f;
	private float mBearing=0f;
	private String StatusLabel="No GPS info";
	
	@Override
	public void onLocationChanged(Location location) 
	{
		Lat=location.getLatitude();
		Lon=location.getLongitude();
		mSpeed=location.getSpeed();
		mAccuracy=location.getAccuracy();
		mBearing=location.getBearing();

		// Shows the raw double values, unrounded.
		StatusLabel="GPS Lat:"+Lat+" Lon:"+Lon;
	}

	@Override
	public void onProviderDisabled(String provider) 
	{
		StatusLabel = "GPS Disabled";
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
		StatusLabel = "GPS Enabled";
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}
	
	public String GetGPSStatusLabel()
	{
		return StatusLabel;
	}
	
	/**
	 * Boxes the stored primitive, so the result is never null, and it is 0.0 before any fix.
	 */
	public Double GetGPSLat()
	{
		return Lat;
	}

	public Double GetGPSLon()
	{
		return Lon;
	}

	public float GetSpeed()
	{
		return mSpeed;
	}

	public float GetAccuracy()
	{
		return mAccuracy;
	}
}
