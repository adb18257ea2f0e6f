/*
 * Defines the data source for the children of the user's community. It is an abstract class whose
 * single shared instance is placed in sInstance by the app's subclass. The library reaches
 * community details, child ids and single children through that instance, and hands edited
 * children back through updateDb.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The children of the community the user works in. The app's subclass loads them and sets
 * sInstance; the library reads them through getInstance().
 */
public abstract class BabyList
{
	protected static BabyList sInstance;
	
	/**
	 * Returns null until a subclass has assigned sInstance, so callers must not assume a list is
	 * loaded.
	 */
	public static BabyList getInstance()
	{
		return sInstance;
	}
	
	/**
	 * The community the user works in, 0 when none is loaded.
	 */
	public abstract int getCommunityId();
	
	public abstract String getCommunityName();
	
	public abstract String getCommunityCountry();
	
	public abstract ArrayList<Integer> getAllCommunityIds();
	
	public abstract int[] getAllBabyIds();
	
	public abstract int getChildrenCount();
	
	public abstract BabyInformation getBabyById(int babyId);
	
	/**
	 * The web applications the community may use ({"name", "type", "uri", ...}).
	 */
	public abstract JSONArray getValidApplications();
	
	/**
	 * Stores a changed child.
	 */
	public abstract void updateDb(BabyInformation baby);
}
