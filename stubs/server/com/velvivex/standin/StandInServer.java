/*
 * A stand-in for the maker's backend, which can't be had here. It serves one kindergarten from
 * standin-data.json on 127.0.0.1 only, on a free port, and keeps what the app sends. Tests and the
 * launcher start it in-process and point the app at it with the system property
 * "toddlercare.server" (see start()).
 */
package com.velvivex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Wire format (the app's Network): a command is a POST of the form fields "request" (the command)
 * and "parameters" (JSON), url-encoded or multipart, to any script ("kidsrun/service",
 * "auth/service"); it is answered {"rc":0,"result":{...}}. Any other request is REST, matched by
 * method and path. The session travels as "Authorization: Bearer token"; a request that needs
 * one and has none that is known gets HTTP 401 {"status":1}. Unknown commands and paths get 404.
 * Uploaded files are served back under /files/.
 */
public class StandInServer
{
	public static final String SETTING_SERVER = "toddlercare.server";

	/** One line per area: each registers its endpoints. */
	private static final List<Consumer<Endpoints>> AREAS = Arrays.asList(
			SessionEndpoints::register,
			LicenceEndpoints::register,
			UnitApplyEndpoints::register,
			WorkTimeEndpoints::register,
			SettingEndpoints::register,
			HomeEndpoints::register,
			CommunityEndpoints::register,
			ToolboxEndpoints::register,
			FaceEndpoints::register,
			WebPageEndpoints::register,
			DepartmentEndpoints::register,
			RollCallEndpoints::register,
			BabyEventEndpoints::register,
			StaffEndpoints::register,
			TeacherEndpoints::register,
			ImEndpoints::register,
			VerifiedImEndpoints::register,
			InterlocutionEndpoints::register,
			PasswordEndpoints::register,
			TopicEndpoints::register);

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Store mStore;
	private final Endpoints mEndpoints = new Endpoints();

	private StandInServer(Store store) throws IOException
	{
		mStore = store;
		for (Consumer<Endpoints> area : AREAS)
		{
			area.accept(mEndpoints);
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-server");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
	}

	/** Starts a server on a free loopback port and sets the "toddlercare.server" setting to it. */
	public static StandInServer start() throws IOException
	{
		StandInServer server = new StandInServer(Store.load());
		server.mServer.start();
		System.setProperty(SETTING_SERVER, server.getAddress());
		return server;
	}

	public void stop()
	{
		mServer.stop(0);
		mExecutor.shutdownNow();
		if (getAddress().equals(System.getProperty(SETTING_SERVER)))
		{
			System.clearProperty(SETTING_SERVER);
		}
	}

	/** "http://127.0.0.1:port". */
	public String getAddress()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public Store getStore()
	{
		return mStore;
	}

	public Endpoints getEndpoints()
	{
		return mEndpoints;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			dispatch(exchange);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			send(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
		}
		finally
		{
			exchange.close();
		}
	}

	private void dispatch(HttpExchange exchange) throws Exception
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (method.equals("GET") && path.startsWith("/files/"))
		{
			byte[] file = mStore.readFile(path.substring(1));
			sendBytes(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
			return;
		}
		Map<String, String> query = parseUrlEncoded(exchange.getRequestURI().getRawQuery());
		Map<String, String> fields = new HashMap<>();
		List<Request.Upload> uploads = new ArrayList<>();
		byte[] body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		JSONObject params = new JSONObject();
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
		{
			fields.putAll(parseUrlEncoded(new String(body, StandardCharsets.UTF_8)));
		}
		else if (contentType != null && contentType.startsWith("multipart/form-data"))
		{
			parseMultipart(body, contentType, fields, uploads);
		}
		else if (body.length > 0)
		{
			params = new JSONObject(new String(body, StandardCharsets.UTF_8));
		}
		if (fields.containsKey("parameters"))
		{
			params = new JSONObject(fields.get("parameters"));
		}

		String token = null;
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Bearer "))
		{
			token = authorization.substring("Bearer ".length()).trim();
		}
		JSONObject account = mStore.sessionAccount(token);
		String community = exchange.getRequestHeaders().getFirst("X-Community");
		int communityId = community == null ? 0 : Integer.parseInt(community);

		String command = fields.get("request");
		Endpoints.Handler handler;
		boolean open;
		Map<String, String> pathVars = new HashMap<>();
		if (command != null)
		{
			Endpoints.Command found = mEndpoints.findCommand(command);
			if (found == null)
			{
				send(exchange, 404, "{\"error\":\"unknown command\"}");
				return;
			}
			handler = found.handler;
			open = found.open;
		}
		else
		{
			Endpoints.Route route = mEndpoints.findRoute(method, Endpoints.split(path), pathVars);
			if (route == null)
			{
				send(exchange, 404, "{\"error\":\"not found\"}");
				return;
			}
			handler = route.handler;
			open = route.open;
		}
		if (!open && account == null)
		{
			send(exchange, 401, "{\"status\":1}");
			return;
		}
		Reply reply = handler.handle(new Request(mStore, account, account == null ? null : token, communityId, method, path,
				params, query, fields, uploads, pathVars));
		if (command != null)
		{
			send(exchange, 200, reply.commandBody());
		}
		else if (reply.bytes != null)
		{
			exchange.getResponseHeaders().set("Content-Type", reply.contentType);
			sendBytes(exchange, reply.status, reply.bytes);
		}
		else
		{
			exchange.getResponseHeaders().set("Content-Type", reply.contentType);
			sendBytes(exchange, reply.status, reply.body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		sendBytes(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException
	{
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
		{
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static Map<String, String> parseUrlEncoded(String text)
	{
		Map<String, String> map = new HashMap<>();
		if (text == null || text.isEmpty())
		{
			return map;
		}
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	/** Splits multipart/form-data into text fields and file parts. */
	static void parseMultipart(byte[] body, String contentType, Map<String, String> fields, List<Request.Upload> uploads)
	{
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0)
		{
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
			{
				break;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			if (next < 0)
			{
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			String name = headerParam(headers, "name");
			String fileName = headerParam(headers, "filename");
			if (fileName != null)
			{
				String mime = null;
				for (String line : headers.split("\r\n"))
				{
					if (line.toLowerCase().startsWith("content-type:"))
					{
						mime = line.substring("content-type:".length()).trim();
					}
				}
				uploads.add(new Request.Upload(name, fileName, mime, content));
			}
			else if (name != null)
			{
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String headerParam(String headers, String param)
	{
		String key = " " + param + "=\"";
		int i = headers.indexOf(key);
		if (i < 0)
		{
			key = ";" + param + "=\"";
			i = headers.indexOf(key);
		}
		if (i < 0)
		{
			return null;
		}
		int end = headers.indexOf('"', i + key.length());
		return headers.substring(i + key.length(), end);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
			{
				if (data[i + j] != pattern[j])
				{
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
