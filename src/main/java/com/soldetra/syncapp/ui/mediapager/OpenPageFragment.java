/*
 * Shows a gallery page for a file and picks its controls by MIME type. Videos get a thumbnail and
 * a button that opens VideoPlayerActivity. Audio gets a play or download-and-play button, and
 * anything else gets a download-and-open button. onCreate reads the arguments that newInstance
 * stored, and onCreateView binds the views and then calls init, which picks the branch. Downloads
 * run in the inner FileDownloader task, which writes the remote file into the activity's external
 * cache directory, drives the progress bar and opens the result with an ACTION_VIEW intent. The
 * downloadFile field holds the running task, so only one runs at a time and onDestroy can cancel
 * it.
 */
package com.soldetra.syncapp.ui.mediapager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.SMAsyncTask;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.backend.restclient.StreamAndSize;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.glide.SMDataFetcher;
import com.soldetra.syncapp.ui.activity.VideoPlayerActivity;
import com.soldetra.syncapp.ui.widget.MonkeyProgressWheel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Represents a page on the gallery
 * <p/>
 */
public class OpenPageFragment extends GalleryPageFragment {
    private static final String TAG = OpenPageFragment.class.getSimpleName();

    /**
     * Packs the values into the argument Bundle, so they survive fragment re-creation. The keys
     * must match the ones onCreate reads back.
     */
    @NonNull
    public static OpenPageFragment newInstance(FileObject fileObject, String mimeType, Uri localuri, int mode, String selectionName) {
        OpenPageFragment fragment = new OpenPageFragment();
        Bundle args = new Bundle();
        args.putParcelable("fileObject", fileObject);
        args.putString("mimeType", mimeType);
        args.putInt("mode", mode);
        args.putString("selection", selectionName);
        args.putParcelable("localUri", localuri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These plain views are looked up by id in onCreateView rather than injected. init and the
     * download task use them, so they must be set before init runs.
     */
    private ProgressBar _progressBar;
    private Button _button;
    private TextView _text;
    private FileObject _fileObject;
    /**
     * The running download task, or null when none is running. doDownloadAndOpen starts a task
     * only while this is null, and onPostExecute sets it back to null.
     */
    @Nullable
    private FileDownloader downloadFile = null;
    @Nullable
    private String mimeType;
    /**
     * When set, the play button opens this URI directly instead of a copy in the cache directory.
     */
    @Nullable
    private Uri _localUri;

    /**
     * Load video button
     */
    @InjectView(R.id.load_video_button)
    ImageButton _loadVideoButton;

    /**
     * Video thumbnail
     */
    @InjectView(R.id.video_thumbnail)
    ImageView _videoImageView;

    /**
     * video thumbnail progress wheel
     */
    @InjectView(R.id.video_thumbnail_progress_wheel)
    MonkeyProgressWheel _progressWheel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mimeType and _localUri may come back null, and init and getIntent check for that.
        Bundle arguments = getArguments();
        _fileObject = arguments.getParcelable("fileObject");
        mimeType = arguments.getString("mimeType");
        _localUri = arguments.getParcelable("localUri");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A task still running when the fragment is destroyed is cancelled, with interruption
        // allowed.
        if (downloadFile != null) {
            downloadFile.cancel(true);
        }
    }

    @NonNull
    private Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = mimeType;
        if (mimeType != null && mimeType.startsWith("audio/")) {
            type = "audio/*";
        }
        Uri uri;
        if (_localUri != null)
            uri = _localUri;
        else
            uri = Uri.fromFile(getLocalFile());
        intent.setDataAndType(uri, type);
        return intent;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.download_file, container, false);

        // Injection must come before init, because init uses _loadVideoButton and _progressWheel.
        // The findViewById lookups below likewise fill _button, _text and _progressBar, which init
        // also uses.
        ButterKnife.inject(this, v);

        View mainContent = v.findViewById(R.id.main_content);
        _button = (Button) v.findViewById(R.id.button);
        _text = (TextView) v.findViewById(R.id.download_text);
        _progressBar = (ProgressBar) v.findViewById(R.id.progress);

        init();

        // Taps on the page body that no button handles go to onUnhandledClick.
        mainContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnhandledClick();
            }
        });

        return v;
    }

    /**
     * A null type, or one that starts with neither audio/ nor video/ (for example
     * application/pdf), gets download-and-open. A video/ type gets the thumbnail and the player
     * button. An audio/ type hides the video button and plays _localUri directly if there is one,
     * otherwise it offers download-and-play.
     */
    private void init() {
        if (mimeType == null ||
                (!mimeType.startsWith("audio/") && !mimeType.startsWith("video/")))
            initDownloadAndOpen();
        else if (mimeType.startsWith("video/")) {
            Uri uri = initPlayableMedia(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoPlayerActivity.showVideoView(getActivity(), _fileObject);
                }
            });

            showProgressUI();

            loadThumbnail(uri);
        } else {
            _loadVideoButton.setEnabled(false);
            _loadVideoButton.setVisibility(View.INVISIBLE);
            if (_localUri != null) {
                initPlay();
            } else {
                initDownloadAndPlay();
            }
        }
    }

    private void loadThumbnail(Uri uri) {

        // Glide requests the URI as a bitmap, with a 0.1-scale thumbnail request first. Both
        // listener callbacks return false, which leaves Glide's default handling in place. On
        // failure the listener hides the wheel, and on success the custom target sets the bitmap
        // and hides the wheel.
        Glide.with(this)
             .load(uri)
             .asBitmap()
             .thumbnail(0.1f)
             .listener(new RequestListener<Uri, Bitmap>() {
                 @Override
                 public boolean onException(Exception e, Uri model,
                         Target<Bitmap> target, boolean isFirstResource) {
                     _progressWheel.setVisibility(View.GONE);
                     return false;
                 }

                 @Override
                 public boolean onResourceReady(Bitmap resource,
                         Uri model, Target<Bitmap> target,
                         boolean isFromMemoryCache, boolean isFirstResource) {
                     return false;
                 }
             })
             .into(new ImageViewTarget<Bitmap>(_videoImageView) {
                 @Override
                 protected void setResource(Bitmap resource) {
                     _videoImageView.setImageBitmap(resource);
                     hideProgressUI();
                 }
             });

    }

    private void hideProgressUI() {
        _progressWheel.setVisibility(View.GONE);
    }

    private void showProgressUI() {
        _progressWheel.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the generic button for the load-video button wired to clickListener and shows the
     * wheel. It returns a thumbnail URI built with 450: a local one when the file has a local id,
     * otherwise a remote one from its link and name.
     */
    private Uri initPlayableMedia(View.OnClickListener clickListener) {
        _button.setEnabled(false);
        _button.setVisibility(View.GONE);
        _loadVideoButton.setEnabled(true);
        _loadVideoButton.setVisibility(View.VISIBLE);
        _loadVideoButton.setOnClickListener(clickListener);

        showProgressUI();

        Long localFileId = _fileObject.getLocalFileId();
        Uri uri;
        if (localFileId != null) {
            uri = SMDataFetcher.buildLocalThumbnailUrl(_fileObject.getLocalFileId(), 450);
        } else {
            uri = SMDataFetcher.buildRemoteThumbnailUrl(_fileObject.getLink(), _fileObject.getName(), 450);
        }
        return uri;
    }

    /**
     * The play button opens getIntent() with FLAG_ACTIVITY_CLEAR_TOP, and nothing is downloaded on
     * this path.
     */
    public void initPlay() {
        _text.setVisibility(View.GONE);
        _button.setText(R.string.play);
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    private void initDownloadAndPlay() {
        _text.setVisibility(View.GONE);
        _button.setText(R.string.download_and_play);
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doDownloadAndOpen();
            }
        });
    }

    public void initDownloadAndOpen() {
        _text.setVisibility(View.GONE);
        _button.setText(R.string.download_and_open);
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doDownloadAndOpen();
            }
        });
    }

    private void doDownloadAndOpen() {
        // Only one downloader runs at a time; the field is cleared when it finishes, so a later
        // click can start a new download.
        if (downloadFile == null) {
            downloadFile = new FileDownloader(getActivity());
            downloadFile.executeOnExecutor(SMAsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Names the file after the file object's name inside the external cache directory. A name with
     * path parts, such as ../x, could therefore point outside it, which doInBackground checks with
     * isInsideDirectory.
     */
    private File getLocalFile() {
        File cacheDir = getActivity().getExternalCacheDir();
        return new File(cacheDir, _fileObject.getName());
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first. The separator is
     * appended so that /cache2/a does not pass for /cache. For example, with /cache the name a.mp4
     * gives /cache/a.mp4 and true, while ../a.mp4 gives /a.mp4 and false. A null directory falls
     * back to the canonical current directory.
     */
    private static boolean isInsideDirectory(@Nullable File directory, @NonNull File file) throws IOException {
        String basePath = (directory != null ? directory : new File("")).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Downloads the file on a background thread and returns the saved File, or null on any failure
     * or stop. It reads _fileObject and mimeType from the enclosing fragment and drives its
     * progress bar.
     */
    class FileDownloader extends AsyncTask<Void, Integer, File> {

        /**
         * Kept for the toast and the activity start in onPostExecute.
         */
        private Context context;

        /**
         * Set by a tap on the progress bar. The copy loop checks it before each read, and once it
         * is set the result becomes null.
         */
        boolean stopped = false;

        FileDownloader(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Shows the bar at zero and makes a tap on it request a stop.
            _progressBar.setVisibility(View.VISIBLE);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopped = true;
                }
            };

            _progressBar.setOnClickListener(listener);
            _progressBar.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values holds the bytes written so far and the total size. For 4096 of 16384 bytes,
            // the float ratio 0.25 times 100 gives 25.
            int progress = (int) ((float) values[0] / values[1] * 100);
            Log.d(TAG, "Setting progress to " + progress);
            _progressBar.setProgress(progress);
        }

        @Nullable
        @Override
        protected File doInBackground(Void... ignored) {
            File result;
            try {
                result = getLocalFile();
                // A name that would place the file outside the cache directory is rejected before
                // any request is made.
                if (!isInsideDirectory(getActivity().getExternalCacheDir(), result)) {
                    throw new IOException("Invalid file name: " + _fileObject.getName());
                }
                Log.i(TAG, "Downloading url to " + result.getAbsolutePath());
                String authtoken = SMAccountManager.get().getAuthToken();
                // Without a token no request is made, and the null result makes onPostExecute show
                // the error toast.
                if (authtoken == null) {
                    Log.w(TAG, "Tried to download file, got null authtoken");
                    result = null;
                } else {
                    StreamAndSize result2 = SMRestClient.getAuthenticatedStreamAndSize(authtoken, _fileObject.getDownloadLink(), true);
                    if (result2 == null) {
                        Log.i(TAG, "Tried to download file, got null stream");
                        result = null;
                    } else {
                        FileOutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(result);
                            // Copies in 8192-byte chunks until read returns zero or less or a stop
                            // is requested. After each chunk it publishes the bytes written and
                            // the total size, with the size cast to int.
                            int total = 0;
                            byte[] buffer = new byte[8192];
                            while (!stopped) {
                                int length = result2.stream.read(buffer);
                                if (length <= 0)
                                    break;

                                outputStream.write(buffer, 0, length);
                                total += length;
                                publishProgress(total, (int) result2.size);
                            }
                            // A stopped download returns null, so nothing is opened.
                            if (stopped) {
                                Log.d(TAG, "Download cancelled.");
                                result = null;
                            }
                        } finally {
                            // Both streams are closed whether the copy ends normally or throws. An
                            // IOException raised here is caught by the outer handler.
                            if (outputStream != null) {
                                outputStream.close();
                            }

                            result2.stream.close();
                        }
                    }
                }
            } catch (IOException | PublicAPIError e) {
                // Any I/O or API error is logged and turned into a null result.
                Log.i(TAG, "Problem downloading file", e);
                result = null;
            }

            return result;
        }

        /**
         * Runs on the main thread after doInBackground. downloadFile is cleared before the
         * visibility check, so a later click can start a new download even if this result was not
         * shown.
         */
        @Override
        protected void onPostExecute(@Nullable final File savedFile) {
            downloadFile = null;
            // the fragment may no longer be shown when the download finishes
            if (isResumed() && isAdded()) {
                _progressBar.setVisibility(View.INVISIBLE);
                if (savedFile == null) {
                    Toast.makeText(context, "Problem downloading file", Toast.LENGTH_SHORT).show();
                } else {
                    // On success, the saved file is opened with the original MIME type and
                    // FLAG_ACTIVITY_CLEAR_TOP through the stored context.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(savedFile);
                    Log.d(TAG, "Loading intent uri " + uri);
                    intent.setDataAndType(uri, mimeType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            }
        }
    }
}
