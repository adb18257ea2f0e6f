/*
 * Wraps the owner in a WeakReference at construction; subclasses fetch it through getReference on
 * each callback.
 */
package com.velvivex.itofoolibrary.reference;

import java.lang.ref.WeakReference;

/**
 * Base of listeners that call back into an owner (a fragment) without keeping it alive:
 * getReference returns null once the owner is gone.
 */
public abstract class WeakReferenceObject<T>
{
	private final WeakReference<T> mReference;

	public WeakReferenceObject(T reference)
	{
		mReference = new WeakReference<T>(reference);
	}

	public T getReference()
	{
		// Null once the owner was collected, so callers must check before use.
		return mReference.get();
	}
}
