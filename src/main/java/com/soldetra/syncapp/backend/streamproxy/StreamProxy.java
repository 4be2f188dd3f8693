package com.soldetra.syncapp.backend.streamproxy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.backend.error.APIConnectionFailed;
import com.soldetra.syncapp.backend.error.ProxyNotStartedException;
import com.soldetra.syncapp.backend.error.ProxyRequestNotSupportedException;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Response;

/**
 * Local HTTP proxy for the media player. It serves GET requests on 127.0.0.1:port for the paths
 * let through allowRequest (any other request gets an error status), fetches each through the
 * ActualRequestExecutor with the player's request headers, and streams status, headers and body
 * back. With a ForkedStreamFactory, a successful body is also copied into a ForkedStream.
 */
public class StreamProxy {
	private static final String TAG = Log.getLogTag(StreamProxy.class);

	public interface ActualRequestExecutor {
		/**
		 * @param path the request path without its leading '/', as given to allowRequest
		 */
		Response execute(Headers headers, String path) throws APIConnectionFailed, PublicAPIError, IOException;
	}

	@Nullable
	private final ForkedStreamFactory _forkedStreamFactory;
	private final Set<String> _allowedPaths = Collections.synchronizedSet(new HashSet<String>());
	private final Set<Socket> _clients = Collections.synchronizedSet(new HashSet<Socket>());
	@Nullable
	private ServerSocket _serverSocket;
	private ActualRequestExecutor _executor;

	public StreamProxy(@Nullable ForkedStreamFactory forkedStreamFactory) {
		_forkedStreamFactory = forkedStreamFactory;
	}

	/**
	 * Listens on 127.0.0.1:port and returns at once; requests are served on their own threads.
	 *
	 * @throws ProxyNotStartedException when the port can't be bound
	 */
	public synchronized void start(int port, @NonNull ActualRequestExecutor executor) {
		_executor = executor;
		final ServerSocket serverSocket;
		try {
			serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			throw new ProxyNotStartedException(e);
		}
		_serverSocket = serverSocket;
		Thread acceptThread = new Thread(() -> acceptLoop(serverSocket), "StreamProxy:" + port);
		acceptThread.setDaemon(true);
		acceptThread.start();
		Log.d(TAG, "Proxy listening on port " + port);
	}

	/**
	 * Lets the proxy serve this request path from now on.
	 */
	public void allowRequest(String path) {
		_allowedPaths.add(path);
	}

	/**
	 * Stops listening and closes the connections still being served.
	 */
	public synchronized void shutdown() {
		if (_serverSocket != null) {
			closeQuietly(_serverSocket);
			_serverSocket = null;
		}
		synchronized (_clients) {
			for (Socket client : new ArrayList<>(_clients)) {
				closeQuietly(client);
			}
		}
	}

	private void acceptLoop(ServerSocket serverSocket) {
		while (!serverSocket.isClosed()) {
			try {
				final Socket client = serverSocket.accept();
				_clients.add(client);
				new Thread(() -> serve(client), "StreamProxy request").start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					Log.w(TAG, "accept failed", e);
				}
			}
		}
	}

	private void serve(Socket client) {
		try {
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			String requestLine = readLine(in);
			if (requestLine == null) {
				return;
			}
			Headers.Builder headers = new Headers.Builder();
			Properties requestHeaders = new Properties();
			String line;
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon <= 0) {
					continue;
				}
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				requestHeaders.setProperty(name, value);
				// Host and Connection belong to this hop; the rest (Range, ...) goes to the node.
				if (!"Host".equalsIgnoreCase(name) && !"Connection".equalsIgnoreCase(name)) {
					headers.add(name, value);
				}
			}
			try {
				String[] parts = requestLine.split(" ");
				if (parts.length < 2 || !"GET".equals(parts[0])) {
					throw new ProxyRequestNotSupportedException("Unsupported request: " + requestLine);
				}
				String path = parts[1].startsWith("/") ? parts[1].substring(1) : parts[1];
				if (!_allowedPaths.contains(path)) {
					Log.w(TAG, "Refusing request for " + path);
					sendError(out, 403, "Forbidden");
					return;
				}
				relay(_executor.execute(headers.build(), path), out, requestHeaders);
			} catch (ProxyRequestNotSupportedException e) {
				Log.w(TAG, e.getMessage());
				sendError(out, 501, "Not Implemented");
			} catch (APIConnectionFailed | PublicAPIError e) {
				Log.e(TAG, "Proxy request failed", e);
				sendError(out, 502, "Bad Gateway");
			}
		} catch (IOException e) {
			Log.d(TAG, "Proxy connection ended: " + e);
		} finally {
			_clients.remove(client);
			closeQuietly(client);
		}
	}

	private void relay(Response response, OutputStream out, Properties requestHeaders) throws IOException {
		ForkedStream fork = null;
		try {
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.code()).append(' ')
					.append(response.message()).append("\r\n");
			Headers headers = response.headers();
			for (int i = 0; i < headers.size(); i++) {
				String name = headers.name(i);
				// The body is sent as read, unchunked, and the connection ends with it.
				if (!"Transfer-Encoding".equalsIgnoreCase(name) && !"Connection".equalsIgnoreCase(name)) {
					head.append(name).append(": ").append(headers.value(i)).append("\r\n");
				}
			}
			head.append("Connection: close\r\n\r\n");
			out.write(head.toString().getBytes("ISO-8859-1"));

			if (_forkedStreamFactory != null && response.isSuccessful()) {
				fork = _forkedStreamFactory.createForkedStream(requestHeaders);
			}
			InputStream body = response.body().byteStream();
			byte[] buffer = new byte[16 * 1024];
			int read;
			while ((read = body.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				if (fork != null) {
					fork.write(buffer, 0, read);
				}
			}
			out.flush();
			if (fork != null) {
				fork.flush();
				fork.close();
				fork = null;
			}
		} finally {
			if (fork != null) {
				fork.abort();
			}
			response.close();
		}
	}

	private static void sendError(OutputStream out, int code, String message) throws IOException {
		out.write(("HTTP/1.1 " + code + " " + message + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
				.getBytes("ISO-8859-1"));
		out.flush();
	}

	/**
	 * One header line without its line end, or null at the end of the stream.
	 */
	@Nullable
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return (c == -1 && line.size() == 0) ? null : line.toString("ISO-8859-1");
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
