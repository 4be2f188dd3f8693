package com.soldetra.syncapp.ui.dvr.video;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the media over HTTP with the given OkHttp client (and so with its TLS setup), asking for
 * the bytes from the open position on with a Range header. The listener, when given, hears of
 * each transfer.
 */
public class OkHttpDataSource implements DataSource {

	private final OkHttpClient _client;
	private final String _userAgent;
	private final TransferListener _listener;
	private Response _response;
	private InputStream _stream;

	public OkHttpDataSource(OkHttpClient client, String userAgent, TransferListener listener) {
		_client = client;
		_userAgent = userAgent;
		_listener = listener;
	}

	@Override
	public long open(Uri uri, long position) throws IOException {
		Request.Builder request = new Request.Builder().url(uri.toString()).header("User-Agent", _userAgent);
		if (position > 0) {
			request.header("Range", "bytes=" + position + "-");
		}
		_response = _client.newCall(request.build()).execute();
		if (!_response.isSuccessful()) {
			int code = _response.code();
			close();
			throw new IOException("HTTP " + code + " for " + uri);
		}
		_stream = _response.body().byteStream();
		long length = _response.body().contentLength();
		// A server that ignores the range answers 200 with the whole body: skip to the position.
		if (position > 0 && _response.code() == 200) {
			long skipped = 0;
			while (skipped < position && _stream.read() != -1) {
				skipped += 1 + _stream.skip(position - skipped - 1);
			}
			length = length < 0 ? -1 : length - position;
		}
		if (_listener != null) {
			_listener.onTransferStart();
		}
		return length;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		int read = _stream.read(buffer, offset, length);
		if (read > 0 && _listener != null) {
			_listener.onBytesTransferred(read);
		}
		return read;
	}

	@Override
	public void close() throws IOException {
		if (_response != null) {
			_response.close();
			_response = null;
			_stream = null;
			if (_listener != null) {
				_listener.onTransferEnd();
			}
		}
	}
}
