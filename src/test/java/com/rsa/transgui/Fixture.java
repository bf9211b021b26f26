package com.rsa.transgui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test fixture: an RPC server on this machine that answers without asking for a session id and
 * records each request body, with the host's part (the package's signature) and a few helpers.
 */
final class Fixture implements HttpHandler
{
	final HttpServer server;
	final List<JsonObject> requests = new ArrayList<JsonObject>();
	/** Arguments (JSON) answered per method; a missing method gets {}. */
	final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	/** A "result" other than success, per method. */
	final Map<String, String> results = new ConcurrentHashMap<String, String>();
	/** HTTP status of every answer. */
	volatile int status = 200;

	Fixture() throws IOException
	{
		sign();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
		answers.put("session-get", "{\"version\":\"4.0.5\",\"rpc-version\":15,\"download-dir\":\"/data/dl\",\"download-dir-free-space\":1048576,\"alt-speed-enabled\":false}");
		answers.put("free-space", "{\"size-bytes\":2097152}");
		answers.put("session-stats", "{\"downloadSpeed\":1536,\"uploadSpeed\":512}");
		answers.put("torrent-get", "{\"torrents\":[]}");
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		String method = request.get("method").getAsString();
		synchronized (requests)
		{
			requests.add(request);
		}
		String result = results.containsKey(method) ? results.get(method) : "success";
		String tag = request.has("tag") ? request.get("tag").toString() : "0";
		byte[] body = ("{\"result\":\"" + result + "\",\"tag\":" + tag + ",\"arguments\":"
			+ answers.getOrDefault(method, "{}") + "}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	int port()
	{
		return server.getAddress().getPort();
	}

	/** The request bodies sent with this method, oldest first. */
	List<JsonObject> sent(String method)
	{
		List<JsonObject> list = new ArrayList<JsonObject>();
		synchronized (requests)
		{
			for (JsonObject r : requests)
				if (r.get("method").getAsString().equals(method))
					list.add(r);
		}
		return list;
	}

	/** The arguments of the last request with this method, or null. */
	JsonObject last(String method)
	{
		List<JsonObject> list = sent(method);
		return list.isEmpty() ? null : list.get(list.size() - 1).getAsJsonObject("arguments");
	}

	void stop()
	{
		server.stop(0);
	}

	/** Stores a connection to this server under the given name. */
	void addHost(String name)
	{
		hosts().saveHost(hosts().getHostCount(), new String[] { name, "localhost", Integer.toString(port()), "", "", "5", "false", "false" });
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** The host's part: a device gives every installed package a signature. */
	static void sign()
	{
		Application app = app();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]
			{ new Signature("3082010a0282010100c0ffee") };
	}

	static HostStore hosts()
	{
		return new HostStore(app().getSharedPreferences(app().getString(R.string.prefs_file), 0), PreferenceManager.getDefaultSharedPreferences(app()));
	}

	/** Lets the background requests and the main looper run until nothing changes for a while. */
	static void settle()
	{
		for (int i = 0; i < 30; i++)
		{
			try
			{
				Thread.sleep(40);
			}
			catch (InterruptedException e)
			{
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static <T extends Activity> T start(Class<T> type, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller.get();
	}

	static TransGUIActivity main()
	{
		return start(TransGUIActivity.class, new Intent(app(), TransGUIActivity.class));
	}

	static AlertDialog alert()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the latest alert dialog. */
	static String message()
	{
		return String.valueOf(shadowOf(alert()).getMessage());
	}

	/** All text a view shows, its children's joined by spaces. */
	static String text(View view)
	{
		if (view instanceof TextView)
			return String.valueOf(((TextView) view).getText());
		String s = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				s += text(((ViewGroup) view).getChildAt(i)) + " ";
		return s.trim();
	}
}
