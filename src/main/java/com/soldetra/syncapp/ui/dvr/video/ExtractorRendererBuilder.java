/*
 * Builds ExoMedia renderers for a video URI, overriding the base builder's data source so media
 * reads go through the supplied OkHttp client.
 */
package com.soldetra.syncapp.ui.dvr.video;

import android.content.Context;
import android.net.Uri;

import com.devbrackets.android.exomedia.core.builder.RenderBuilder;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import okhttp3.OkHttpClient;

public class ExtractorRendererBuilder extends RenderBuilder {

	/**
	 * Shared HTTP client handed to every data source this builder creates.
	 */
	private final OkHttpClient _client;

	public ExtractorRendererBuilder(OkHttpClient client, Context context, String userAgent, Uri uri) {
		super(context, userAgent, uri.toString());
		_client = client;
	}

	@Override
	protected DataSource createDataSource(Context context, TransferListener transferListener, String userAgent) {
		return new OkHttpDataSource(_client, userAgent, null);
	}
}
