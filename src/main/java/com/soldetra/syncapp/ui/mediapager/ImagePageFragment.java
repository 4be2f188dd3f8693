/*
 * Shows one image as a page of the media pager and, in mode 1, lets the user tap the page to add
 * or remove its file from a named selection kept by SelectionManager. onCreate reads the arguments
 * and looks for a full local copy of the image. onCreateView builds the layout and subscribes to
 * getImageUri, which resolves the image in one of three ways. It uses the local copy if there is
 * one. Otherwise it uses a 1024-size cached file, or it downloads the image, caches it and then
 * uses that file. The work runs on an IO thread and its result reaches setImageUri on the main
 * thread. onDestroyView cancels the subscription, and onResume re-syncs the selection overlay.
 */
package com.soldetra.syncapp.ui.mediapager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.cache.ImageCache;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.ui.shared.adapter.SelectionManager;
import com.soldetra.syncapp.ui.widget.CheckableImageView;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.Strings;

import java.io.FileNotFoundException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ImagePageFragment extends GalleryPageFragment {
    private static final String TAG = ImagePageFragment.class
            .getSimpleName();
    @InjectView(R.id.imageview)
    SubsamplingScaleImageView imageView;
    @InjectView(R.id.imageview_loading)
    View progressView;
    /**
     * Set in onCreate only when a full local copy exists; while it is null, getImageUri falls back
     * to the cache or a download.
     */
    protected Uri image;
    protected String mimeType;
    private FileObject _fileObject;
    private View _mainContent;

    @Nullable
    private CheckableImageView _selectionCheckBox;
    private View _screen;
    private LocalFileInformation _localFileInformation;
    private AlphaAnimation halfAlphaAnim;
    @Nullable
    private Subscription _imageSubscription;

    @NonNull
    public static ImagePageFragment newInstance(@Nullable FileObject fileObject, String mimeType, int mode, String selectionName) {
        ImagePageFragment fragment = new ImagePageFragment();
        Bundle args = new Bundle();
        if (fileObject == null) {
            throw new NullPointerException("FileObject is null");
        }
        args.putParcelable("fileObject", fileObject);
        args.putString("mimeType", mimeType);
        args.putInt("mode", mode);
        args.putString("selection", selectionName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        _fileObject = args.getParcelable("fileObject");
        mimeType = args.getString("mimeType");
        try {
            // The image URI is set only when a full local copy exists. Otherwise it stays null and
            // getImageUri fetches the image. A phone's photo not backed up yet has only its local id.
            LocalFileInformation info = new LocalFileInformation(getActivity());
            // getFullLocalImageUri throws FileNotFoundException when there is no copy, which
            // leaves image null; a file without a link is looked up by its local file id instead.
            image = _fileObject.getLink() == null ? info.getFullLocalImageUri(_fileObject.getLocalFileId())
                    : info.getFullLocalImageUri(_fileObject.getLink());
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found, downloading");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _localFileInformation = new LocalFileInformation(getActivity());
    }

    @SuppressLint("NewApi")
    private void setHalfAlpha(@NonNull View view) {
        if (halfAlphaAnim != null) {
            view.startAnimation(halfAlphaAnim);
        } else {
            view.setAlpha(0.7f);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // With equal start and end alpha, no duration and fillAfter set, the animation just
            // holds the view at 0.7 opacity.
            halfAlphaAnim = new AlphaAnimation(0.7f, 0.7f);
            halfAlphaAnim.setDuration(0);
            halfAlphaAnim.setFillAfter(true);
        }
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_imageview, container, false);
        ButterKnife.inject(this, root);
        if (_mode == 1) {
            // Zoom is turned off so a tap on the image reaches the click listener as a selection
            // toggle.
            imageView.setZoomEnabled(false);
            _screen = new View(getActivity());
            // The overlay starts hidden; onResume and the click listener show it only while the
            // file is selected.
            _screen.setVisibility(View.GONE);
            _screen.setBackgroundResource(android.R.color.black);
            setHalfAlpha(_screen);
            RelativeLayout.LayoutParams screenParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            _screen.setLayoutParams(screenParams);
            // RelativeLayout draws children in the order they were added, so the overlay sits
            // above the inflated content and the checkbox, added next, sits above the overlay.
            root.addView(_screen);

            _selectionCheckBox = new CheckableImageView(getActivity(), null);
            _selectionCheckBox.setImageDrawable(getResources()
                    .getDrawable(getSelectionCheckDrawable()));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // -1 is RelativeLayout.TRUE, which centres the checkbox in the page.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            _selectionCheckBox.setLayoutParams(params);

            root.addView(_selectionCheckBox);
        }

        _mainContent = root.findViewById(R.id.main_content);

        // Nothing runs until the subscribe call below.
        Observable<Uri> imageObservable = getImageUri(_fileObject);

        // The cache lookup and the download run on an IO thread, and observeOn brings onNext and
        // onError back to the main thread because they touch views.
        _imageSubscription = imageObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Uri>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "Image could not be loaded: " + e);
                        // On failure only the spinner is hidden, and the image view keeps the
                        // state the layout gave it.
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(Uri uri) {
                        ImagePageFragment.this.setImageUri(uri);
                    }
                });


        View.OnClickListener unhandledClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is non-null only when mode 1 built it above, so in other modes
                // every tap goes to onUnhandledClick.
                if (_mode == 1 && _selectionCheckBox != null) {
                    _selectionCheckBox.toggle();

                    // getIsSelected reads SelectionManager before this tap changes it. If the file
                    // was not selected, it is now selected and the overlay is shown; if it was
                    // selected, it is deselected and the overlay is hidden.
                    if (!getIsSelected(_fileObject)) {
                        _screen.setVisibility(View.VISIBLE);
                        SelectionManager.getInstance()
                                .selectFile(_selectionName, _fileObject);
                    } else {
                        _screen.setVisibility(View.GONE);
                        SelectionManager.getInstance()
                                .deselectFile(_selectionName, _fileObject);
                    }

                } else {
                    onUnhandledClick();
                }
            }
        };

        // The image and the main content share one listener, so both toggle the selection in mode
        // 1.
        imageView.setOnClickListener(unhandledClickListener);

        _mainContent.setOnClickListener(unhandledClickListener);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing stops onNext and onError from reaching views that belong to a destroyed
        // view hierarchy.
        if (_imageSubscription != null) {
            _imageSubscription.unsubscribe();
            _imageSubscription = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_mode == 1
                && _selectionCheckBox != null) {
            // The overlay and checkbox are re-read from SelectionManager on every resume, so they
            // match the shared selection state.
            boolean isSelected = getIsSelected(_fileObject);
            _screen.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            _selectionCheckBox.setChecked(isSelected);
        }
    }

    protected void setImageUri(Uri uri) {
        imageView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        // ORIENTATION_USE_EXIF rotates the image as its EXIF data says, so a photo taken sideways
        // shows upright.
        imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        imageView.setParallelLoadingEnabled(true);
        imageView.setImage(ImageSource.uri(uri));
    }

    private Observable<Uri> getImageUri(final FileObject fileObject) {
        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber) {
                // The local URI found in onCreate is emitted at once, with no cache lookup or
                // network call.
                if (image != null) {
                    subscriber.onNext(image);
                    subscriber.onCompleted();
                } else {
                    String contentId = fileObject.getContentId();
                    final ImageCache cache = SyncApplication.getContext().downscaleCache;
                    // Reading cache
                    String filePath = cache.getFilePath(cache.formatUrl(contentId, 1024));
                    // A null or empty path means a cache miss, which leads to a download.
                    if (Strings.isNullOrEmpty(filePath)) {
                        String authToken = SMAccountManager.get().getAuthToken();
                        if (authToken == null) {
                            // With no token the image cannot be fetched, so the subscriber gets an
                            // error and the spinner is hidden.
                            subscriber.onError(new PublicAPIError("authentication erro getting image"));
                        } else {
                            byte[] imageData = new byte[0];

                            try {
                                imageData = SMRestClient.getImage(authToken, contentId, fileObject
                                        .getName());
                            } catch (PublicAPIError e) {
                                subscriber.onError(e);
                                // The return skips caching when the download has failed.
                                return;
                            }

                            // The downloaded bytes are written into the cache and the path is read
                            // back. The image is then shown from the cached file rather than from
                            // the bytes in memory.
                            cache.putThumbnail(contentId, imageData, 1024);

                            String cachedImagePath = cache.getFilePath(cache.formatUrl(contentId,
                                    1024));
                            // A null path after writing means the cache did not keep the file,
                            // which is reported as an error.
                            if (cachedImagePath == null) {
                                subscriber.onError(new PublicAPIError("something went wrong caching the image"));
                            } else {
                                Uri data = fileUriForCachedImagePath(cachedImagePath);
                                subscriber.onNext(data);
                                subscriber.onCompleted();
                            }

                        }
                    } else {
                        // If some cached image is found -- draw it
                        Uri data = fileUriForCachedImagePath(filePath);
                        subscriber.onNext(data);
                        subscriber.onCompleted();

                    }
                }
            }
        });
    }

    private Uri fileUriForCachedImagePath(String cachedImagePath) {
        return Uri.parse("file://" + cachedImagePath);
    }
}
