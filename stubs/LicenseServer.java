// Stand-in for the licence server: it always refuses (HTTP 403 to every request). Run: java stubs/LicenseServer.java [port]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenseServer
{
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8990;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange ->
		{
			exchange.getRequestBody().readAllBytes();
			byte[] body = "licence refused\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(403, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		System.out.println("Licence stand-in (always refuses) on port " + port);
	}
}
