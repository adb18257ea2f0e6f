/*
 * Holds a position for a deferred action: subclasses implement the DoItOnResume callback and read
 * _location, which is fixed at construction.
 */
package com.velvivex.itofoolibrary.schoolbus;

import android.location.Location;

import com.velvivex.itofoolibrary.common.BaseFragment;

/**
 * A position to apply once the fragment is resumed.
 */
public abstract class LocationOnResume implements BaseFragment.DoItOnResume
{
	protected final Location _location;
	
	public LocationOnResume(Location location)
	{
		_location = location;
	}
}
