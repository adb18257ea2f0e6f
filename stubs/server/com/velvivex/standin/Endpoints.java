/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's endpoint registry. Each area registers its endpoints in a file of its own
 * (a static register(Endpoints) method, listed once in StandInServer.AREAS):
 * <pre>
 *   e.command("QUERYCOMMUNITY", req -> Reply.ok(...));          // command, needs a session
 *   e.openCommand("APPLYCOMMUNITY", req -> ...);                // command, no session needed
 *   e.rest("GET", "/v1/kindergarten/{k}/calendar/", req -> Reply.json(200, ...));
 * </pre>
 * Commands are keyed by the command name (form field "request"), whatever script they are
 * posted to. REST paths may hold {name} segments, read with req.pathVar("name"); a trailing
 * slash does not matter. A last segment {name*} takes the rest of the path, one part or more
 * ("a/b/c"); such a path answers only where no path without one matches.
 */
public class Endpoints
{
	public interface Handler
	{
		Reply handle(Request request) throws Exception;
	}

	static final class Command
	{
		final Handler handler;
		final boolean open;

		Command(Handler handler, boolean open)
		{
			this.handler = handler;
			this.open = open;
		}
	}

	static final class Route
	{
		final String method;
		final String[] segments;
		final Handler handler;
		final boolean open;
		final boolean rest;

		Route(String method, String template, Handler handler, boolean open)
		{
			this.method = method;
			this.segments = split(template);
			this.handler = handler;
			this.open = open;
			this.rest = segments.length > 0 && segments[segments.length - 1].endsWith("*}");
		}

		/** The path variables when path matches, else null. */
		Map<String, String> match(String method, String[] path)
		{
			if (!this.method.equalsIgnoreCase(method) || path.length < segments.length || (!rest && path.length != segments.length))
			{
				return null;
			}
			Map<String, String> vars = new HashMap<>();
			for (int i = 0; i < segments.length; i++)
			{
				String segment = segments[i];
				if (rest && i == segments.length - 1)
				{
					vars.put(segment.substring(1, segment.length() - 2), String.join("/", Arrays.copyOfRange(path, i, path.length)));
				}
				else if (segment.startsWith("{") && segment.endsWith("}"))
				{
					vars.put(segment.substring(1, segment.length() - 1), path[i]);
				}
				else if (!segment.equals(path[i]))
				{
					return null;
				}
			}
			return vars;
		}
	}

	private final Map<String, Command> mCommands = new HashMap<>();
	private final List<Route> mRoutes = new ArrayList<>();

	/** A command that needs a logged-in session. */
	public synchronized void command(String name, Handler handler)
	{
		mCommands.put(name, new Command(handler, false));
	}

	/** A command that works without a session (login, trial, applying while logged out). */
	public synchronized void openCommand(String name, Handler handler)
	{
		mCommands.put(name, new Command(handler, true));
	}

	/** A REST endpoint that needs a logged-in session. */
	public synchronized void rest(String method, String pathTemplate, Handler handler)
	{
		mRoutes.add(new Route(method, pathTemplate, handler, false));
	}

	/** A REST endpoint that works without a session. */
	public synchronized void openRest(String method, String pathTemplate, Handler handler)
	{
		mRoutes.add(new Route(method, pathTemplate, handler, true));
	}

	synchronized Command findCommand(String name)
	{
		return mCommands.get(name);
	}

	synchronized Route findRoute(String method, String[] path, Map<String, String> varsOut)
	{
		for (boolean rest : new boolean[] {false, true})
		{
			for (Route route : mRoutes)
			{
				Map<String, String> vars = route.rest == rest ? route.match(method, path) : null;
				if (vars != null)
				{
					varsOut.putAll(vars);
					return route;
				}
			}
		}
		return null;
	}

	static String[] split(String path)
	{
		List<String> parts = new ArrayList<>();
		for (String part : path.split("/"))
		{
			if (!part.isEmpty())
			{
				parts.add(part);
			}
		}
		return parts.toArray(new String[0]);
	}
}
