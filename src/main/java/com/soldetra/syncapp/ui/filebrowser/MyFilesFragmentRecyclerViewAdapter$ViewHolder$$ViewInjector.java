/*
 * Binds the eight child views of a file list row into a ViewHolder's fields and nulls them on
 * reset. Each id is looked up as required, so a row layout missing one of them, or holding one of
 * another type, fails when the holder is built rather than when the row is drawn.
 */
package com.soldetra.syncapp.ui.filebrowser;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.soldetra.syncapp.R;

public class MyFilesFragmentRecyclerViewAdapter$ViewHolder$$ViewInjector<T extends MyFilesFragmentRecyclerViewAdapter.ViewHolder> implements ButterKnife.Injector<T> {
	@Override
	public void inject(ButterKnife.Finder finder, T target, Object source) {

		View view;
		view = finder.findRequiredView(source, R.id.filename, "field 'filenameTextView'");
		target.filenameTextView = (TextView) finder.castView(view, R.id.filename, "field 'filenameTextView'");
		view = finder.findRequiredView(source, R.id.displayed_options, "field 'displayedOptions'");
		// displayedOptions, _arrowView and _metadata are plain View fields, so they are stored
		// without a cast.
		target.displayedOptions = view;
		view = finder.findRequiredView(source, R.id.list_image, "field '_fileIconImageView'");
		target._fileIconImageView = (ImageView) finder.castView(view, R.id.list_image, "field '_fileIconImageView'");
		target._arrowView = finder.findRequiredView(source, R.id.directory_arrow, "field '_arrowView'");
		// These three lines do the same lookup and cast as above, written inline without the
		// shared view variable.
		target._spacerTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.spacer, "field '_spacerTextView'"), R.id.spacer, "field '_spacerTextView'");
		target._filesizeTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.filesizeString, "field '_filesizeTextView'"), R.id.filesizeString, "field '_filesizeTextView'");
		target._filedateTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.filedateString, "field '_filedateTextView'"), R.id.filedateString, "field '_filedateTextView'");
		target._metadata = finder.findRequiredView(source, R.id.file_information, "field '_metadata'");

	}

	@Override
	public void reset(T target) {
		// There is no parent injector here, so reset clears only this holder's own fields.
		target.filenameTextView = null;
		target.displayedOptions = null;
		target._fileIconImageView = null;
		target._arrowView = null;
		target._spacerTextView = null;
		target._filesizeTextView = null;
		target._filedateTextView = null;
		target._metadata = null;
	}
}
