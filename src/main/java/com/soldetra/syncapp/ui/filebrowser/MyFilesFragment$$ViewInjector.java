/*
 * Binds the views of the My Files fragment layout into the fragment's fields, wires four buttons
 * to its move and upload handlers, and clears those fields again on reset. inject first lets the
 * parent injector bind its own fields, then looks up each view by id from the given source, casts
 * it to the field's type and assigns it. Every lookup is required, so a layout lacking one of
 * these ids, or holding a view of another type there, fails during injection rather than at first
 * use. reset mirrors inject, parent first, and nulls each field that inject set.
 */
package com.soldetra.syncapp.ui.filebrowser;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.shared.SMContentFragment$$ViewInjector;
import com.soldetra.syncapp.ui.widget.DirectoryBreadcrumbView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class MyFilesFragment$$ViewInjector<T extends MyFilesFragment>
		extends SMContentFragment$$ViewInjector<T> {
	@Override
	public void inject(ButterKnife.Finder finder, final T target, Object source) {
		// Running the parent injector first binds the inherited fields before this class's own,
		// and reset keeps the same order.
		super.inject(finder, target, source);

		View view;
		// The quoted text only names the field in the error raised when the id is missing or the
		// view cannot be cast.
		view = finder.findRequiredView(source, R.id.refresh_layout, "field '_refreshLayout'");
		target._refreshLayout = (SwipeRefreshLayout) finder.castView(view, R.id.refresh_layout, "field '_refreshLayout'");
		view = finder.findRequiredView(source, R.id.files_progress_bar, "field '_smoothProgress'");
		target._smoothProgress = (SmoothProgressBar) finder.castView(view, R.id.files_progress_bar, "field '_smoothProgress'");
		view = finder.findRequiredView(source, R.id.uploaded_listview, "field '_recyclerView'");
		target._recyclerView = (RecyclerView) finder.castView(view, R.id.uploaded_listview, "field '_recyclerView'");
		// The empty-state view is stored as a plain View, so no cast step is needed.
		target._goneView = finder.findRequiredView(source, R.id.empty, "field '_goneView'");
		// This id serves both a field and a click handler, which is why the description names
		// both.
		view = finder.findRequiredView(source, R.id.cancel_move_button, "field '_cancelMoveButton' and method 'onCancelMove'");
		target._cancelMoveButton = (ImageButton) finder.castView(view, R.id.cancel_move_button, "field '_cancelMoveButton'");
		// The debouncing listener ignores a click that comes while the previous one is still being
		// debounced, so a quick double tap does not run onCancelMove twice; the other three
		// buttons use the same pattern.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onCancelMove();
			}
		});
		view = finder.findRequiredView(source, R.id.move_here_button, "field '_moveHereButton' and method 'onMoveHere'");
		target._moveHereButton = (Button) finder.castView(view, R.id.move_here_button, "field '_moveHereButton'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onMoveHere();
			}
		});
		view = finder.findRequiredView(source, R.id.cancel_upload_button, "field '_cancelUploadButton' and method 'onCancelUpload'");
		target._cancelUploadButton = (ImageButton) finder.castView(view, R.id.cancel_upload_button, "field '_cancelUploadButton'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onCancelUpload();
			}
		});
		view = finder.findRequiredView(source, R.id.upload_here_button, "field '_uploadHereButton' and method 'onUploadHere'");
		target._uploadHereButton = (Button) finder.castView(view, R.id.upload_here_button, "field '_uploadHereButton'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onUploadHere();
			}
		});
		view = finder.findRequiredView(source, R.id.myfiles_main_content, "field '_rootLayout'");
		target._rootLayout = (CoordinatorLayout) finder.castView(view, R.id.myfiles_main_content, "field '_rootLayout'");
		view = finder.findRequiredView(source, R.id.appbar, "field '_appBar'");
		target._appBar = (AppBarLayout) finder.castView(view, R.id.appbar, "field '_appBar'");
		view = finder.findRequiredView(source, R.id.collapsing_toolbar, "field '_collapsingToolbar'");
		target._collapsingToolbar = (CollapsingToolbarLayout) finder.castView(view, R.id.collapsing_toolbar, "field '_collapsingToolbar'");
		view = finder.findRequiredView(source, R.id.file_view_toolbar, "field '_toolbar'");
		target._toolbar = (Toolbar) finder.castView(view, R.id.file_view_toolbar, "field '_toolbar'");
		view = finder.findRequiredView(source, R.id.breadcrumb_container, "field '_breadcrumbView'");
		target._breadcrumbView = (DirectoryBreadcrumbView) finder.castView(view, R.id.breadcrumb_container, "field '_breadcrumbView'");
	}

	@Override
	public void reset(T target) {
		super.reset(target);

		// After reset the fragment holds no reference to these views, and code touching them
		// before the next inject sees null.
		target._refreshLayout = null;
		target._smoothProgress = null;
		target._recyclerView = null;
		target._goneView = null;
		target._cancelMoveButton = null;
		target._moveHereButton = null;
		target._cancelUploadButton = null;
		target._uploadHereButton = null;
		target._rootLayout = null;
		target._appBar = null;
		target._collapsingToolbar = null;
		target._toolbar = null;
		target._breadcrumbView = null;
	}
}
