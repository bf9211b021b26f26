/*
 * Posts a Request as JSON to url and parses the reply into a Response with Gson. openStream builds
 * a new HTTP client for each call and adds Basic auth, gzip acceptance and timeouts from the
 * public fields. It then makes up to three attempts. A 200 returns the body, 301 or 302 rewrites
 * url, and one status derived from keyBytes captures a session header and retries. Other outcomes
 * yield null with a message in lastError. The session header and a rewritten url persist on the
 * instance.
 */
package com.rsa.transgui;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.rsa.transgui.model.Request;
import com.rsa.transgui.model.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public final class RpcClient
{

	/**
	 * Reset to "Unknown error" at the start of each request, then replaced by a status line or
	 * exception description on failure.
	 */
	public String lastError;
	/**
	 * Once captured, it is sent on every later request from this instance.
	 */
	private Header sessionHeader;
	public int connectTimeout = 10000;
	public int socketTimeout = 10000;
	public boolean acceptAllCerts = false;
	public URI url;
	public String credentials;

	/**
	 * openStream reads indices 12, 16, 17 and 19, so the array needs at least 20 entries.
	 */
	private byte[] keyBytes;

	public RpcClient(byte[] keys)
	{
		keyBytes = keys;
	}

	private DefaultHttpClient createHttpClient()
	{
		try
		{
			SSLSocketFactory sslSocketFactory;
			// When acceptAllCerts is set, https uses a factory with no certificate checks that
			// accepts any host name; otherwise the platform default factory is used.
			if (acceptAllCerts)
			{
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				sslSocketFactory = new PermissiveSslSocketFactory(trustStore);
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			}
			else
			{
				sslSocketFactory = SSLSocketFactory.getSocketFactory();
			}
			HttpParams params = new BasicHttpParams();
			// The pool allows at most three connections per route.
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(3));
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
			return new DefaultHttpClient(manager, params);
		}
		catch (Exception e)
		{
			// If setup throws, this plain default client drops both the custom registry and
			// acceptAllCerts.
			return new DefaultHttpClient();
		}
	}

	private InputStream openStream(Request request)
	{
		DefaultHttpClient httpClient = createHttpClient();
		// Automatic redirects are turned off so that 301 and 302 reach the loop below, which
		// rewrites url itself.
		httpClient.setRedirectHandler(new RedirectHandler()
		{
			@Override
			public boolean isRedirectRequested(HttpResponse response, HttpContext context)
			{
				return false;
			}

			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException
			{
				return null;
			}
		});
		lastError = "Unknown error";
		HttpPost httpPost;
		try
		{
			httpPost = new HttpPost(url);
		}
		catch (IllegalArgumentException e)
		{
			lastError = AppUtils.describeError(e);
			return null;
		}
		InputStream stream = null;

		// Standard HTTP authentication
		if (credentials.length() > 0)
		{
			// getBytes uses the platform default charset, and NO_WRAP keeps the encoded value on
			// one header line.
			String credentialsEncoded = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
			httpPost.setHeader("Authorization", "Basic " + credentialsEncoded);
		}
		// Request compression
		httpPost.addHeader("Accept-Encoding", "gzip");
		// Set timeouts
		HttpParams connectionParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(connectionParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(connectionParams, socketTimeout);
		httpPost.setParams(connectionParams);
		// Set content type and encoding
		httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
		int i = 0;
		try
		{
			String json = new Gson().toJson(request);
			StringEntity stringEntity = new StringEntity(json, "application/json", "UTF-8");
			httpPost.setEntity(stringEntity);

			// try a few times
			while (i < 3)
			{
				try
				{
					if (sessionHeader != null)
					{
						httpPost.setHeader(sessionHeader);
					}
					if (url != null)
					{
						// The URI is reapplied on each pass so a url rewritten by a redirect takes
						// effect on the retry.
						httpPost.setURI(url);
					}
					HttpResponse httpResponse = httpClient.execute(httpPost);
					int responseCode = httpResponse.getStatusLine().getStatusCode();
					byte[] keys = keyBytes;
					if (responseCode == 200)
					{
						// RPC query successful
						InputStream content = httpResponse.getEntity().getContent();
						Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
						// The body is unzipped only when the server labels it gzip, despite gzip
						// being requested.
						if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
						{
							// Uncompress stream
							stream = new GZIPInputStream(content);
						}
						else
						{
							stream = content;
						}
						break;
					}
					// Error handling
					lastError = httpResponse.getStatusLine().toString();
					if (responseCode == 401)
					{
						// Unauthorized
						stream = null;
						break;
					}
					// Try to recognize redirection
					if (responseCode == 301 || responseCode == 302)
					{
						// Redirect
						String newLocation = httpResponse.getFirstHeader("Location").getValue();
						// Drop trailing slash
						int rpcSlash = newLocation.length() - 1;
						if (newLocation.charAt(rpcSlash) == '/')
						{
							newLocation = newLocation.substring(0, rpcSlash);
						}
						// Cut to the beginning of the path
						int oldTail = newLocation.lastIndexOf('/');
						String rpcPath = newLocation.substring(0, oldTail) + "/rpc";
						// Compose new URL
						URI curUri = httpPost.getURI();
						try
						{
							url = new URI(curUri.getScheme(), null, curUri.getHost(), curUri.getPort(), rpcPath, null, null);
						}
						catch (URISyntaxException e1)
						{
							stream = null;
							break;
						}
					}
					else
					{
						// Seek header
						if (responseCode == (keys[16] & 0xFF) + (keys[17] & 0xFF) + (keys[19] & 0xFF))
						{
							Header sessionHeaderNew = httpResponse.getFirstHeader("X-" + (char) keys[12] + "ransmission-Session-Id");
							// Save header
							sessionHeader = sessionHeaderNew;
						}
						else
						{
							stream = null;
							break;
						}
					}
				}
				catch (IOException e2)
				{
					// Aborting releases the connection before the error is recorded; all three
					// catch blocks behave the same way.
					httpPost.abort();
					lastError = AppUtils.describeError(e2);
					stream = null;
					break;
				}
				catch (IllegalArgumentException e3)
				{
					httpPost.abort();
					lastError = AppUtils.describeError(e3);
					stream = null;
					break;
				}
				catch (Exception e4)
				{
					httpPost.abort();
					lastError = AppUtils.describeError(e4);
					stream = null;
					break;
				}
				i++;
			}
		}
		catch (UnsupportedEncodingException e5)
		{
			lastError = e5.toString();
			return null;
		}
		return stream;
	}

	public final Response call(Request request)
	{
		Gson gson = null;
		Response result = null;
		InputStream stream = openStream(request);
		if (stream != null)
		{
			gson = new Gson();
			InputStreamReader inputStreamReader = new InputStreamReader(stream);
			try
			{
				// Gson reads straight from the stream. A parse failure leaves result null with
				// lastError set, so null is returned for both transport and parse failures.
				result = gson.fromJson(inputStreamReader, Response.class);
			}
			catch (JsonSyntaxException e)
			{
				lastError = AppUtils.describeError(e);
			}
			catch (JsonIOException e)
			{
				lastError = AppUtils.describeError(e);
			}
			catch (JsonParseException e)
			{
				lastError = AppUtils.describeError(e);
			}
			catch (Exception e)
			{
				lastError = AppUtils.describeError(e);
			}
			try
			{
				// Closing the reader also closes the underlying stream, including any gzip
				// wrapper.
				inputStreamReader.close();
			}
			catch (IOException e)
			{
			}
		}
		return result;
	}

	// Accepts any server certificate
	public final class PermissiveSslSocketFactory extends SSLSocketFactory
	{

		/**
		 * getInstance can throw NoSuchAlgorithmException, which the constructor declares.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public PermissiveSslSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
		{
			// The superclass gets the empty trust store, but sockets are actually made by
			// sslContext below.
			super(truststore);

			// Every check method is empty, so no certificate chain is rejected.
			TrustManager tm = new X509TrustManager()
			{
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
				}

				@Override
				public X509Certificate[] getAcceptedIssuers()
				{
					return null;
				}
			};

			sslContext.init(null, new TrustManager[]
				{ tm }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
		{
			// Both createSocket overrides go through sslContext rather than the superclass.
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException
		{
			return sslContext.getSocketFactory().createSocket();
		}
	}

}
