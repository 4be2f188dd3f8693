/*
 * Adapts the fragment's onViewCreatedClick method to a View.OnClickListener; lambdaFactory$ wraps
 * a fragment, and each click forwards the clicked view to it.
 */
package com.soldetra.syncapp.ui.filebrowser;

import android.view.View;

// Lambda Adaptor
final class MyFilesFragmentOnClickListener
		implements View.OnClickListener {

	public static View.OnClickListener lambdaFactory$(MyFilesFragment fragment) {
		return new MyFilesFragmentOnClickListener(fragment);
	}

	private final MyFilesFragment fragment;

	private MyFilesFragmentOnClickListener(MyFilesFragment fragment) {
		this.fragment = fragment;
	}

	@java.lang.Override
	public void onClick(View view) {
		this.fragment.onViewCreatedClick(view);
	}
}
