/*
 * Subclasses call getReference on each use and must handle null, because the owner may be
 * collected while the adapter still lives.
 */
package com.velvivex.itofoolibrary.reference;

import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;

/** An adapter that holds its owner weakly, so a kept adapter does not keep a closed screen. */
public abstract class WeakReferenceBaseAdapter<T> extends BaseAdapter
{
	private final WeakReference<T> mReference;

	public WeakReferenceBaseAdapter(T reference)
	{
		mReference = new WeakReference<>(reference);
	}

	/** The owner, or null once it is gone. */
	public T getReference()
	{
		return mReference.get();
	}
}
