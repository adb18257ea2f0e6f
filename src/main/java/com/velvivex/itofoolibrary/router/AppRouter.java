/*
 * One shared registry maps an interface class to the app's implementation. Both methods lock on
 * the instance, so registration and lookup may run on different threads.
 */
package com.velvivex.itofoolibrary.router;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets the library reach services that the app implements: the app registers an implementation
 * for an interface (setRouterMap) and library code asks for it (service).
 */
public class AppRouter
{
	private static final AppRouter sInstance = new AppRouter();

	private final Map<Class<?>, Object> mServices = new HashMap<>();

	public static AppRouter get()
	{
		return sInstance;
	}

	public synchronized <T> void setRouterMap(Class<T> service, T implementation)
	{
		// Registering again for the same interface replaces the earlier implementation.
		mServices.put(service, implementation);
	}

	/** The registered implementation of service; IllegalStateException when none is registered. */
	public synchronized <T> T service(Class<T> service)
	{
		Object implementation = mServices.get(service);
		if (implementation == null)
		{
			throw new IllegalStateException("no implementation registered for " + service.getName());
		}
		// cast checks the type at run time, so a mismatched registration fails here with
		// ClassCastException.
		return service.cast(implementation);
	}
}
