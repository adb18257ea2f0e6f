/*
 * Base of the parts a ChatIMEFragment builds around its view. Subclasses get the view in
 * onViewCreated and drop their views in onDestroyView.
 */
package com.velvivex.itofoolibrary.chat;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A part of a chat screen (message box, input box) that lives as long as its fragment. It holds
 * the fragment weakly and follows its view's life: onViewCreated, onDestroyView, onDestroy.
 */
public abstract class IMEModel<T extends ChatIMEFragment>
{
	protected final WeakReference<T> mReference;

	public IMEModel(T reference)
	{
		// Held weakly so a part kept past its fragment does not keep the fragment alive.
		mReference = new WeakReference<T>(reference);
	}

	/** The fragment, or null once it is gone. */
	public T getReference()
	{
		return mReference.get();
	}

	/**
	 * useCache: the fragment still holds data loaded for an earlier view; initAfterDataLoad: the
	 * data is loaded and the view can be filled at once.
	 */
	public abstract void onViewCreated(View view, boolean useCache, boolean initAfterDataLoad);

	public abstract void onDestroyView();

	public abstract void onDestroy();
}
