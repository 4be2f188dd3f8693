/*
 * Setup step that reports how many local media files were found and opts the user into uploading.
 * onAttach obtains the file-information source. onViewCreated then injects the views and fills the
 * title with the file count. The next button enables auto-upload without mobile data and then
 * tells Setup the opt-in finished. onAttach must run before init, which reads
 * _localFileInformation.
 */
package com.soldetra.syncapp.ui.setup.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.setup.Setup;

public class SetupPhotoDiscoveryFragment extends Fragment {

    private LocalFileInformation _localFileInformation;

    @InjectView(R.id.setup_media_discovery_page_title)
    TextView _title;

    @NonNull
    public static SetupPhotoDiscoveryFragment newInstance() {
        return new SetupPhotoDiscoveryFragment();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        _localFileInformation = LocalFileInformation.LocalFileInformationFactory.get(activity);
    }

    @Override @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_provision_device_photo_discovery, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ButterKnife.inject(this, view);
        init();
    }

    private void init() {
        // The count covers every entry returned by getAllFiles; zero still yields a title through
        // the plural resource.
        int totalMediaCount = _localFileInformation.getAllFiles().size();

        // The count is passed twice: first to choose the plural form, then as the format argument.
        // For example, 1 picks the singular form and shows "1".
        String title = getResources().getQuantityString(R.plurals.setup_media_discovered_title, totalMediaCount, totalMediaCount);
        _title.setText(title);
    }

    /**
     * Triggered directly by next button in fragment_provision_device_photo_discovery.xml
     */
    @SuppressWarnings("UnusedDeclaration")
    @OnClick(R.id.setup_media_discovery_next_button)
    public void onNextButtonClicked() {
        // Both upload settings are written before Setup.mediaUploadOptInFinished is called.
        Settings.get().setAutoUploadEnabled(true);
        Settings.get().setShouldUseData(false);
        Setup.mediaUploadOptInFinished(true);
    }
}
