/*
 * Attaches MainActivity's layout views to its fields and routes their clicks to its handler
 * methods. inject looks up each id in the source with findRequiredView and casts it with castView
 * wherever the field is narrower than View. For ids bound to a method, it installs a debouncing
 * click listener that calls that method on the target. reset later nulls the same fields. inject
 * needs the activity's content view to exist already, because every lookup is required and none is
 * optional.
 */
package com.soldetra.syncapp.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.ui.widget.CustomSizeDrawerLayout;

// Generated code from Butter Knife. Do not modify!
public class MainActivity$$ViewInjector<T extends MainActivity> implements ButterKnife.Injector<T> {
  /**
   * Each id is resolved into the one shared local view, so a listener must be attached straight
   * after its own lookup, before view is reassigned to the next id. The quoted description only
   * names the field or method in the error findRequiredView raises when the id is absent from the
   * layout.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The drawer is cast to the activity's CustomSizeDrawerLayout type, so a layout that uses
    // another class at this id fails here in castView rather than later when the activity calls
    // its custom methods.
    view = finder.findRequiredView(source, R.id.drawer_layout, "field '_drawerLayout'");
    target._drawerLayout = finder.castView(view, R.id.drawer_layout, "field '_drawerLayout'");
    view = finder.findRequiredView(source, R.id.view_button, "field '_viewButton' and method 'onFilterClicked'");
    target._viewButton = finder.castView(view, R.id.view_button, "field '_viewButton'");
    // The listener captures the final target parameter rather than reading a field, so it keeps
    // calling the same activity instance; DebouncingOnClickListener suppresses rapid repeated
    // clicks before doClick runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onFilterClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.select_button, "field '_selectButton'");
    target._selectButton = finder.castView(view, R.id.select_button, "field '_selectButton'");
    view = finder.findRequiredView(source, R.id.expand_layout, "field '_expandView'");
    // The expand layout and the expanded icon row are stored as plain View fields, so they are
    // assigned without a castView call.
    target._expandView = view;
    view = finder.findRequiredView(source, R.id.expanded_icons, "field '_expandIconsView'");
    target._expandIconsView = view;
    view = finder.findRequiredView(source, R.id.option_rename, "field '_renameIcon' and method 'promptRename'");
    target._renameIcon = finder.castView(view, R.id.option_rename, "field '_renameIcon'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.promptRename();
      }
    });
    view = finder.findRequiredView(source, R.id.option_move, "field '_moveIcon'");
    target._moveIcon = finder.castView(view, R.id.option_move, "field '_moveIcon'");
    view = finder.findRequiredView(source, R.id.option_download, "field '_downloadIcon'");
    target._downloadIcon = finder.castView(view, R.id.option_download, "field '_downloadIcon'");
    view = finder.findRequiredView(source, R.id.option_share, "field '_shareIcon' and method 'onShareClick'");
    target._shareIcon = finder.castView(view, R.id.option_share, "field '_shareIcon'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onShareClick();
      }
    });
    view = finder.findRequiredView(source, R.id.drawer_user_displayname, "field '_userDisplayNameView'");
    target._userDisplayNameView = finder.castView(view, R.id.drawer_user_displayname, "field '_userDisplayNameView'");
    view = finder.findRequiredView(source, R.id.drawer_user_email, "field '_emailView'");
    target._emailView = finder.castView(view, R.id.drawer_user_email, "field '_emailView'");
    view = finder.findRequiredView(source, R.id.drawer_label_spaceused, "field '_spaceUsedView'");
    target._spaceUsedView = finder.castView(view, R.id.drawer_label_spaceused, "field '_spaceUsedView'");
    view = finder.findRequiredView(source, R.id.drawer_contents, "field '_drawerContents'");
    target._drawerContents = view;
    view = finder.findRequiredView(source, R.id.mode_list, "field '_mainListView'");
    target._mainListView = finder.castView(view, R.id.mode_list, "field '_mainListView'");
    view = finder.findRequiredView(source, R.id.option_list, "field '_smallListView'");
    target._smallListView = finder.castView(view, R.id.option_list, "field '_smallListView'");
    view = finder.findRequiredView(source, R.id.myfiles_checked_count, "field '_checkedCount'");
    target._checkedCount = finder.castView(view, R.id.myfiles_checked_count, "field '_checkedCount'");
    view = finder.findRequiredView(source, R.id.dev_override_online_button, "field '_devOfflineDisableButton' and method 'devGoOnline'");
    target._devOfflineDisableButton = finder.castView(view, R.id.dev_override_online_button, "field '_devOfflineDisableButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.devGoOnline();
      }
    });
    view = finder.findRequiredView(source, R.id.dev_override_offline_button, "field '_devOfflineEnableButton' and method 'devGoOffline'");
    target._devOfflineEnableButton = finder.castView(view, R.id.dev_override_offline_button, "field '_devOfflineEnableButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.devGoOffline();
      }
    });
    view = finder.findRequiredView(source, R.id.dev_clear_manifest_button, "field '_devClearManifestButton' and method 'devClearManifest'");
    target._devClearManifestButton = finder.castView(view, R.id.dev_clear_manifest_button, "field '_devClearManifestButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.devClearManifest();
      }
    });
    // The delete option is bound only to a method, so no field receives the view and reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.option_delete, "method 'promptDeletion'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.promptDeletion();
      }
    });
  }

  /**
   * Only the fields are nulled here; the click listeners installed by inject stay on the views and
   * still hold the target they captured.
   */
  @Override public void reset(T target) {
    target._drawerLayout = null;
    target._viewButton = null;
    target._selectButton = null;
    target._expandView = null;
    target._expandIconsView = null;
    target._renameIcon = null;
    target._moveIcon = null;
    target._downloadIcon = null;
    target._shareIcon = null;
    target._userDisplayNameView = null;
    target._emailView = null;
    target._spaceUsedView = null;
    target._drawerContents = null;
    target._mainListView = null;
    target._smallListView = null;
    target._checkedCount = null;
    target._devOfflineDisableButton = null;
    target._devOfflineEnableButton = null;
    target._devClearManifestButton = null;
  }
}
