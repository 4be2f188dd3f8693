/*
 * Shows a small untitled dialog with two actions for a folder, creating a subfolder or uploading a
 * file, and reports the pick by posting an UploadChosenEvent on the application bus. The folder
 * and cache id travel in the fragment arguments set by newInstance, are read back in onCreate and
 * are copied into every event. Choosing a row posts the event and then closes the dialog, while
 * the cancel button only closes it.
 */
package com.soldetra.syncapp.ui.filebrowser;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.data.model.FileObject;

public class UploadChoiceDialog extends DialogFragment {

    public enum UploadChoice {
        CREATE_FOLDER, UPLOAD_FILE
    }

    /**
     * Posted on the application bus when a row is picked, carrying the folder and cache id the
     * dialog was created with, so a subscriber has the full context of the choice.
     */
    public static class UploadChosenEvent {

        @NonNull
        public final UploadChoice choice;

        @NonNull
        public final FileObject parentFolder;

        @NonNull
        public final CacheFQID cacheId;

        public UploadChosenEvent(@NonNull UploadChoice choice, @NonNull FileObject parentFolder,
                @NonNull CacheFQID cacheId) {
            this.choice = choice;
            this.parentFolder = parentFolder;
            this.cacheId = cacheId;
        }
    }

    private class ChoiceItem {
        public int nameRes;
        public int iconRes;

        public ChoiceItem(@StringRes int nameRes, @DrawableRes int iconRes) {
            this.nameRes = nameRes;
            this.iconRes = iconRes;
        }
    }

    /**
     * Row order matters: the item click handler maps position 0 to CREATE_FOLDER and position 1 to
     * UPLOAD_FILE, so reordering this array means changing that switch too.
     */
    private final ChoiceItem[] items = {
            new ChoiceItem(R.string.new_folder, R.drawable.icon_new_folder),
            new ChoiceItem(R.string.upload_file, R.drawable.icon_upload)};

    /**
     * Filled by the view injector in onViewCreated; package-private so the injector can assign it.
     */
    @InjectView(R.id.list)
    ListView list;

    private FileObject _parentFolder;
    private CacheFQID _cacheId;

    /**
     * Use this factory rather than the constructor: onCreate reads both values back from the
     * arguments under the same keys and fails on a dialog made without them. Arguments, unlike
     * fields, are restored when the framework re-creates the fragment.
     */
    @NonNull
    public static UploadChoiceDialog newInstance(@NonNull FileObject parentFolderLink,
            @NonNull CacheFQID cacheId) {
        UploadChoiceDialog addFolderDialog = new UploadChoiceDialog();
        Bundle args = new Bundle();
        args.putParcelable("parent_folder", parentFolderLink);
        args.putParcelable("cache_id", cacheId);

        addFolderDialog.setArguments(args);
        return addFolderDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _parentFolder = getArguments().getParcelable("parent_folder");
        _cacheId = getArguments().getParcelable("cache_id");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_upload_choice, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.inject(this, view);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the row index in items; with two rows only 0 and 1 occur, so the
                // default case is reached only if the array grows without this switch.
                switch (position) {
                    case 0:
                        SyncApplication.bus.post(
                                new UploadChosenEvent(UploadChoice.CREATE_FOLDER, _parentFolder,
                                                             _cacheId));
                        dismiss();
                        break;
                    case 1:
                        SyncApplication.bus.post(
                                new UploadChosenEvent(UploadChoice.UPLOAD_FILE, _parentFolder,
                                                             _cacheId));
                        dismiss();
                        break;
                    default:
                        throw new RuntimeException("position too high: " + position);
                }
            }
        });

        // Each row is a single TextView from upload_choice_list_item showing the item's label with
        // its icon drawn at the start.
        list.setAdapter(new ArrayAdapter<ChoiceItem>(getActivity(),
                                                            R.layout.upload_choice_list_item,
                                                            items) {
            @Nullable
            @Override
            @SuppressLint("InflateParams")
            public View getView(int position, @Nullable View convertView, ViewGroup parent) {
                View v;
                // Reuses a recycled row when the list offers one; new rows are inflated without a
                // parent, hence the lint suppression.
                if (convertView == null) {
                    v = getActivity().getLayoutInflater()
                            .inflate(R.layout.upload_choice_list_item, null);
                }
                else {
                    v = convertView;
                }

                TextView textView = (TextView) v;
                ChoiceItem item = items[position];
                textView.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
                textView.setText(item.nameRes);

                return v;
            }

            // Every row uses the same layout, so one view type lets any recycled row serve any
            // position.
            @Override
            public int getViewTypeCount() {
                return 1;
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets its content, which the fragment supplies
        // after this method returns, so removing the title here is in time.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog's window exists once onStart has run; the flag darkens what lies behind the
        // dialog, with 0.7 as the amount of dimming.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().getAttributes().dimAmount = 0.7f;
    }

    /**
     * Bound to the cancel button by the view injector; package-private so the injector can call
     * it.
     */
    @OnClick(R.id.dialog_cancel)
    void onCancelButtonClicked() {
        dismiss();
    }
}
