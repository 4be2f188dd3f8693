/*
 * Feeds a gallery grid of files grouped under month headers, where month and year are read from
 * each file's name by the MonthYear pattern. Binding a cell shows video, upload and local-file
 * markers and loads a thumbnail, local files at higher priority than remote ones. Taps and long
 * presses go through a FileSelector: a long press starts selection mode, taps then toggle
 * selection through the holder's callback, and outside selection mode a tap or the fullscreen
 * button asks OnShowItemListener to show the item. Header font sizes and span count are stored
 * here and applied when headers are bound.
 */
package com.soldetra.syncapp.ui.gallery;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Priority;
import com.devbrackets.android.recyclerext.adapter.RecyclerHeaderListAdapter;
import com.devbrackets.android.recyclerext.adapter.viewholder.ClickableViewHolder;
import com.soldetra.syncapp.backend.upload.UploadingFileObject;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.glide.SMDataFetcher;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.util.FileSelector;
import com.soldetra.syncapp.util.MimeTools;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GalleryAdapter
        extends RecyclerHeaderListAdapter<GalleryHeaderViewHolder, GalleryViewHolder, FileObject>
        implements ClickableViewHolder.OnClickListener, ClickableViewHolder.OnLongClickListener,
        GalleryViewHolder.FullscreenClickListener, GalleryViewHolder.SelectionChangedListener {

    private @NonNull FileSelector _fileSelector;
    private @NonNull OnShowItemListener _onShowItemListener;

    /**
     * Grid column count; 0 until setSpanCount is called, and only a value of 1 gives headers the
     * fixed height.
     */
    private int _spanCount;

    interface OnShowItemListener {
        // cacheFlags is 1 when opened through the fullscreen button, otherwise 0
        void showItem(FileObject item, int cacheFlags);
    }

    public GalleryAdapter(@NonNull FileSelector fileSelector,
            @NonNull OnShowItemListener onShowItemListener) {
        _fileSelector = fileSelector;
        _onShowItemListener = onShowItemListener;

        // Calendar.MONTH counts from 0, so adding 1 gives the 1 to 12 range that file names use;
        // getHeaderId compares against this id.
        Calendar cal = new GregorianCalendar();
        currentMonthYearId = MonthYear.getId(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
    }

    @Override
    public GalleryHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return GalleryHeaderViewHolder.newInstance(parent);
    }

    @Override
    public GalleryViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        GalleryViewHolder viewHolder = GalleryViewHolder.newInstance(parent);
        // The adapter listens to each holder's clicks, long clicks, fullscreen button and
        // selection changes, so all cell interaction ends in the methods below.
        viewHolder.setOnClickListener(this);
        viewHolder.setOnLongClickListener(this);
        viewHolder.setFullscreenClickListener(this);
        viewHolder.setSelectionChangedListener(this);

        return viewHolder;
    }

    /**
     * Header text sizes in pixels; both stay 0 until updateHeaderTextSizes is called.
     */
    private int headerMonthFontSize = 0;
    private int headerYearFontSize = 0;
    private long currentMonthYearId;

    /**
     * @param monthFontSize Font size in px for month
     * @param yearFontSize  Font size in px for year
     */
    public void updateHeaderTextSizes(int monthFontSize, int yearFontSize) {
        headerMonthFontSize = monthFontSize;
        headerYearFontSize = yearFontSize;
        // Mark all header views as changed so that they update the font sizes
        for (Integer headerPosition : core.getHeaderPositions()) {
            notifyItemChanged(headerPosition);
        }
    }

    @Override
    public void onBindHeaderViewHolder(GalleryHeaderViewHolder holder, int childPosition) {
        // The header is bound from the child item at this position; the parsed month is 1-based,
        // so month 5 reads index 4 of the short month names.
        MonthYear monthYear = MonthYear.parse(getItem(childPosition).getName());
        String monthName = DateFormatSymbols.getInstance().getShortMonths()[monthYear.month - 1];
        holder.setDisplayAsSquare(_spanCount == 1);
        holder.setFontSizes(headerMonthFontSize, headerYearFontSize);
        holder.monthTextView.setText(monthName);
        // Concatenation turns the year into a String; passing the int would pick the setText
        // overload that takes a string resource id.
        holder.yearTextView.setText("" + monthYear.year);
    }

    @Override
    public void onBindChildViewHolder(GalleryViewHolder holder, int childPosition) {
        FileObject fileObject = getItem(childPosition);

        // The MIME type is guessed from the file name alone; a type starting with video/ shows the
        // video marker.
        String mime = MimeTools.mimeTypeFromFilePath(fileObject.getName());

        holder.setDisplayAsVideo(mime != null && mime.startsWith("video/"));
        holder.setUploaded(fileObject.getLink() != null);
        // Only items with a remote cache id can be selected, so local-only items stay out of
        // selection mode even while the selector is in it. This must precede setSelected, because
        // the holder draws a selection only while in selection mode.
        holder.setInSelectionMode(
                _fileSelector.isInSelectMode() && fileObject.getRemoteCacheId() != null);
        holder.setSelected(_fileSelector.getIsSelected(fileObject));

        Priority priority;
        Uri uri;
        // Both markers are hidden first because the holder may be recycled from an item that
        // showed them; they reappear only when the settings ask for the local-file indicator, and
        // the just-uploaded marker also needs an UploadingFileObject flagged as just uploaded.
        if (fileObject.getLocalFileId() != null) {
            holder.justUploadedMarker.setVisibility(View.GONE);
            holder.localFileMarker.setVisibility(View.GONE);
            if (Settings.get().shouldShowUploadsLocalFileIndicator()) {
                holder.localFileMarker.setVisibility(View.VISIBLE);
                if (fileObject instanceof UploadingFileObject &&
                        ((UploadingFileObject) fileObject).isJustUploaded()) {
                    holder.justUploadedMarker.setVisibility(View.VISIBLE);
                }
            }

            // Local thumbnails load at IMMEDIATE priority, remote ones at NORMAL; both URLs are
            // sized to the cell's current width.
            priority = Priority.IMMEDIATE;
            uri = SMDataFetcher.buildLocalThumbnailUrl(fileObject.getLocalFileId(),
                                                              holder.itemView.getWidth());
        }
        else {
            holder.justUploadedMarker.setVisibility(View.GONE);
            holder.localFileMarker.setVisibility(View.GONE);
            priority = Priority.NORMAL;
            uri = SMDataFetcher.buildRemoteThumbnailUrl(fileObject.getLink(), fileObject.getName(),
                                                               holder.itemView.getWidth());
        }

        holder.loadImage(uri, priority);
    }

    @Override
    public long getHeaderId(int childPosition) {
        // Items whose names give the same month and year share a header id. The current month is
        // returned as -1, the same value getId yields for names the pattern rejects, so those two
        // cases share an id.
        long id = MonthYear.getId(getItem(childPosition).getName());

        if (id == currentMonthYearId) {
            return -1;
        }

        return id;
    }

    @Override
    public void onClick(ClickableViewHolder viewHolder) {
        // In selection mode the holder flips its own state and reports through onSelectionChanged,
        // which updates the selector; otherwise the adapter position, which counts headers, is
        // turned into a child index before the item is looked up.
        if (_fileSelector.isInSelectMode()) {
            final GalleryViewHolder holder = ((GalleryViewHolder) viewHolder);
            holder.toggleSelection();
        }
        else {
            FileObject fileObject = getItem(getChildPosition(viewHolder.getAdapterPosition()));
            _onShowItemListener.showItem(fileObject, 0);
        }
    }

    @Override
    public boolean onLongClick(ClickableViewHolder viewHolder) {
        // Returns false in selection mode so the long press is not consumed; otherwise it starts
        // selection with this item selected and consumes the event.
        if (_fileSelector.isInSelectMode()) {
            return false;
        }
        else {
            FileObject fileObject = getItem(getChildPosition(viewHolder.getAdapterPosition()));

            _fileSelector.startSelecting();
            _fileSelector.setSelected(fileObject);

            return true;
        }
    }

    @Override
    public void onFullscreenClick(GalleryViewHolder viewHolder) {
        FileObject fileObject = getItem(getChildPosition(viewHolder.getAdapterPosition()));
        _onShowItemListener.showItem(fileObject, 1);
    }

    @Override
    public void onSelectionChanged(boolean isInSelectMode, GalleryViewHolder galleryViewHolder) {
        // Maps the holder back to its item and toggles that item in the selector; the holder calls
        // this only while it is in selection mode.
        FileObject fileObject =
                getItem(getChildPosition(galleryViewHolder.getAdapterPosition()));
        _fileSelector.toggleSelect(fileObject);
    }

    /**
     * Affects only headers bound afterwards; headers already shown keep their height until
     * rebound.
     */
    public void setSpanCount(int spanCount) {
        _spanCount = spanCount;
    }


    private static class MonthYear {
        /**
         * Accepts names that start with a four-digit year, two-digit month and day, a space and a
         * six-digit time, each pair optionally split by one non-digit; for example 1234-05-06
         * 07.08.09.jpg gives year 1234 and month 5.
         */
        private static final Pattern namePattern =
                Pattern.compile(
                        "^([0-9]{4})[^0-9]?([0-9]{2})[^0-9]?[0-9]{2} [0-9]{2}[^0-9]?[0-9]{2}[^0-9]?[0-9]{2}.*$");

        public final int year;
        public final int month;

        MonthYear(int year, int month) {
            this.year = year;
            this.month = month;
        }

        @Nullable
        static MonthYear parse(@NonNull String fileName) {
            Matcher matcher = namePattern.matcher(fileName);
            if (!matcher.matches()) {
                return null;
            }
            else {
                String yearStr = matcher.group(1);
                String monthStr = matcher.group(2);
                int year = Integer.parseInt(yearStr);
                int month = Integer.parseInt(monthStr);
                return new MonthYear(year, month);
            }
        }

        /**
         * Returns -1 for names the pattern rejects.
         */
        static long getId(@NonNull String fileName) {
            Matcher matcher = namePattern.matcher(fileName);
            if (!matcher.matches()) {
                return -1;
            }
            else {
                String yearStr = matcher.group(1);
                String monthStr = matcher.group(2);
                int year = Integer.parseInt(yearStr);
                int month = Integer.parseInt(monthStr);
                return getId(month, year);
            }
        }

        /**
         * Packs year and month into one number: year 1234 and month 5 give 123405, distinct for
         * every month below 100.
         */
        static long getId(int month, int year) {
            return year * 100 + month;
        }
    }
}
