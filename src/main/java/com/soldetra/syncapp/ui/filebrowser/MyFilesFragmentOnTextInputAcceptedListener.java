/*
 * Adapts the fragment's onAddFolderAccepted method to the text input dialog's accept callback,
 * holding the file object and cache id captured when the listener is made.
 */
package com.soldetra.syncapp.ui.filebrowser;

import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.ui.shared.dialog.TextInputDialog;

// Lambda Adaptor
final class MyFilesFragmentOnTextInputAcceptedListener
		implements TextInputDialog.OnTextInputAcceptedListener {
	private final MyFilesFragment fragment;
	private final FileObject object;
	private final CacheFQID fqid;

	public static TextInputDialog.OnTextInputAcceptedListener lambdaFactory$(MyFilesFragment fragment, FileObject object,
																			 CacheFQID fqid) {
		return new MyFilesFragmentOnTextInputAcceptedListener(fragment, object, fqid);
	}

	private MyFilesFragmentOnTextInputAcceptedListener(MyFilesFragment fragment, FileObject object, CacheFQID fqid) {
		this.fragment = fragment;
		this.object = object;
		this.fqid = fqid;
	}

	@java.lang.Override
	public void onTextInputAccepted(String text) {
		// The accepted text is passed last, after the object and id fixed at creation, so the same
		// object and id reach the fragment however often the callback runs.
		this.fragment.onAddFolderAccepted(this.object, this.fqid, text);
	}
}
