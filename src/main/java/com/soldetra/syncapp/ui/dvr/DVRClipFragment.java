/*
 * Shows the user's DVR clips in a grid of thumbnails grouped under month-and-year headers. On
 * every resume, pull-to-refresh or error retry, loadDVRClips fetches the list from the injected
 * DVR service, sorts it and derives header positions on an io thread. It then hands a
 * ClipDataSummary to the main thread, where the headers go to a sectioned wrapper adapter and the
 * clips to DVRClipAdapter. The toolbar menu cycles a column-count preference held in Settings; the
 * grid span is updated and a DVRColumnCountChangedEvent is posted so view holders can resize fonts
 * and hide or show details.
 */
package com.soldetra.syncapp.ui.dvr;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.glide.SMDataFetcher;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.gallery.UploadDateHeaderView;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.shared.adapter.MonkeyRecyclerViewAdapterBase;
import com.soldetra.syncapp.ui.shared.adapter.MonkeySectionedRecyclerViewAdapter;
import com.soldetra.syncapp.ui.shared.adapter.MonkeySectionedRecyclerViewAdapter.Section;
import com.soldetra.syncapp.ui.widget.ItemSpacingDecoration;
import com.soldetra.syncapp.ui.widget.SquareRelativeLayout;
import com.soldetra.syncapp.util.Log;
import com.soldetra.syncapp.util.ScopedBus;
import com.squareup.otto.Subscribe;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;
import com.trello.rxlifecycle.components.support.RxFragment;
import com.branetra.smsdk.response.DVRClipData;
import com.branetra.smsdk.service.DVR;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.TextStyle;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class DVRClipFragment extends RxFragment implements SwipeRefreshLayout.OnRefreshListener {

    @InjectView(R.id.dvr_clip_grid) RecyclerView _clipGrid;
    @InjectView(R.id.toolbar) Toolbar _toolbar;
    @InjectView(R.id.refresh_layout) SwipeRefreshLayout _refreshLayout;

    /**
     * Filled by the application component in onCreate, so it is set before any view callback calls
     * loadDVRClips.
     */
    @Inject DVR _dvr;

    private DVRClipAdapter _adapter;
    private GridLayoutManager _gridLayoutManager;

    /**
     * Obtained in onCreate and recycled in onDestroy; the font arrays are read by the preferred
     * column-count index, so they are expected to line up entry for entry with column_counts.
     */
    private TypedArray _dateHeaderMonthFonts;
    private TypedArray _dateHeaderYearFonts;
    private TypedArray _availableColumnCounts;
    private int _dateHeaderMonthSize;
    private int _dateHeaderYearSize;

    /**
     * Wraps _adapter and inserts the month headers; this wrapper, not _adapter, is the adapter set
     * on the grid.
     */
    private MonkeySectionedRecyclerViewAdapter _sectionedRecyclerViewAdapter;

    /**
     * Each header and clip holder registers itself here when it is created; the bus is paused and
     * resumed together with the fragment.
     */
    @NonNull private ScopedBus _scopedBus = new ScopedBus();
    /**
     * True from the start of a load until it completes or fails; read by the delayed spinner check
     * in loadDVRClips.
     */
    private boolean _isWaitingForReload;

    /**
     * Subscription of the most recent clip load, kept so that starting a new load can cancel the
     * previous one.
     */
    private Subscription _loadSubscriber;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _availableColumnCounts = getResources().obtainTypedArray(R.array.column_counts);
        _dateHeaderMonthFonts = getResources().obtainTypedArray(R.array.date_header_fonts_month);
        _dateHeaderYearFonts = getResources().obtainTypedArray(R.array.date_header_fonts_year);

        // Fills _dvr, which every load depends on.
        SyncApplication.getContext().getComponent().inject(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dvr_clips, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // Binds _clipGrid, _toolbar and _refreshLayout; every step below uses them.
        ButterKnife.inject(this, view);

        // Created before updateColumnCount, which reads and sets its span count.
        _gridLayoutManager = new GridLayoutManager(getContext(), getCurrentColumnCount());
        _adapter = new DVRClipAdapter();

        _clipGrid.setLayoutManager(_gridLayoutManager);
        _clipGrid.setHasFixedSize(true);

        // Header rows are inflated from gallery_header and filled from the DateSection at that
        // position; clip rows come from _adapter.
        _sectionedRecyclerViewAdapter = new MonkeySectionedRecyclerViewAdapter(_adapter) {
            @NonNull
            @Override
            protected RecyclerView.ViewHolder onCreateSectionViewHolder(ViewGroup parent, int typeView) {
                final SquareRelativeLayout v = (SquareRelativeLayout) LayoutInflater.from(getActivity())
                        .inflate(R.layout.gallery_header, parent, false);
                return new SectionViewHolder(v);
            }

            @Override
            protected void onBindSectionViewHolder(@NonNull RecyclerView.ViewHolder sectionViewHolder, Section section) {
                ((SectionViewHolder) sectionViewHolder).update(section);
            }
        };
        _clipGrid.setAdapter(_sectionedRecyclerViewAdapter);

        _clipGrid.addItemDecoration(new ItemSpacingDecoration(4));
        // Applies the stored column count and tells holders already registered about it.
        updateColumnCount();
        SyncApplication.bus.post(new DVRColumnCountChangedEvent(getCurrentColumnCount()));

        _toolbar.setTitleTextColor(getResources().getColor(R.color.actionbar_text));
        _toolbar.setTitle(R.string.dvr_toolbar);

        _toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Advances the stored index and wraps to 0 after the last entry: with three column
                // counts, index 2 becomes 3 % 3 = 0. The pre-increment is applied before the
                // modulo.
                int currentColumnCountIndex = Settings.get().getPreferredDVRColumnCountIndex();
                currentColumnCountIndex = ++currentColumnCountIndex % _availableColumnCounts.length();
                Settings.get().setPreferredDVRColumnCountIndex(currentColumnCountIndex);
                updateColumnCount();
                SyncApplication.bus.post(new DVRColumnCountChangedEvent(getCurrentColumnCount()));
                // Forces ItemSpacingDecoration offsets to be recomputed for the new span.
                _clipGrid.invalidateItemDecorations();
                return true;
            }
        });
        _toolbar.inflateMenu(R.menu.files_grid_view_menu);
        _toolbar.setNavigationIcon(R.drawable.icon_menu);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncApplication.bus.post(new MainActivity.DrawerOpenEvent());
            }
        });

        _refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Sets the grid span from the stored preference; simple animations are requested only when the
     * span grows, for example from 2 to 3 columns, not when it shrinks.
     */
    private void updateColumnCount() {
        int currentSpanCount = _gridLayoutManager.getSpanCount();
        int nextSpanCount = getCurrentColumnCount();
        _gridLayoutManager.setSpanCount(getCurrentColumnCount());

        if (nextSpanCount > currentSpanCount) {
            _gridLayoutManager.requestSimpleAnimationsInNextLayout();
        }

        _gridLayoutManager.requestLayout();
    }

    /**
     * Reads the column count itself from Settings, not its index.
     */
    private int getCurrentColumnCount() {
        return Settings.get().getPreferredDVRColumnCount();
    }

    @Override
    public void onRefresh() {
        loadDVRClips();
    }

    @Override
    public void onResume() {
        super.onResume();
        _scopedBus.resumed();
        // Reloads the clips each time the fragment becomes visible again.
        loadDVRClips();
    }

    @Override
    public void onPause() {
        super.onPause();
        _scopedBus.paused();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Holders of the destroyed view were registered on the old bus; a new view starts with a fresh one.
        _scopedBus = new ScopedBus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _availableColumnCounts.recycle();
        _dateHeaderMonthFonts.recycle();
        _dateHeaderYearFonts.recycle();
    }

    /**
     * Starts a clip load, cancelling any earlier one, and shows the refresh spinner only if the
     * load is still running after 250 ms.
     */
    private void loadDVRClips() {
        Timber.d("about to load new DVR clips");
        _isWaitingForReload = true;

        // One-shot timer: after 250 ms it shows the spinner on the main thread only if the load is
        // still pending, so quick loads finish without a spinner flicker. It is bound to the
        // fragment lifecycle so it does not fire after the fragment is torn down.
        Observable.just(0)
                .compose(RxLifecycleAndroid.bindFragment(lifecycle()))
                .delay(250, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((o) -> {
                    if (_isWaitingForReload) {
                        _refreshLayout.setRefreshing(true);
                    } else {
                        _refreshLayout.setRefreshing(false);
                    }
                });

        // Only the latest load may deliver results; an earlier one still in flight is dropped.
        if (_loadSubscriber != null) {
            _loadSubscriber.unsubscribe();
        }

        _loadSubscriber = _dvr.listDVRClips()
                .subscribeOn(Schedulers.io())
                .map((clips) -> {
                    Collections.sort(clips);
                    for (DVRClipData clipData : clips) {
                        Timber.d("got clip with ID: %s", clipData.id);
                    }

                    MonthYear last = null;
                    final Calendar calendar = Calendar.getInstance();
                    final List<Section> sections = new ArrayList<>();
                    // Calendar months are 0-based, so 1 is added to match the 1 to 12 values of
                    // ZonedDateTime.getMonthValue. The first clip's month is compared against this
                    // month-year.
                    MonthYear current = new MonthYear(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);

                    Log.i("DVRClipFragment", "Current: "  + current.year + ", " + current.month);

                    for (int i = 0; i < clips.size(); i++) {
                        final DVRClipData clip = clips.get(i);
                        last = current;
                        // Clip times are converted to the device time zone, so grouping follows
                        // the same local dates that each cell shows.
                        current = MonthYear.from(clip.clipStartTime().withZoneSameInstant(ZoneId.systemDefault()));

                        // A header is inserted at index i whenever clip i falls in a different
                        // month-year than the value before it: for sorted clips in months A, A, B
                        // and a different starting month-year C, headers land at 0 for A and at 2
                        // for B.
                        if (!last.equals(current)) {
                            sections.add(new DateSection(i, current));
                        }
                    }

                    return new ClipDataSummary(clips, sections.toArray(new Section[sections.size()]));
                })
                .compose(RxLifecycleAndroid.bindFragment(lifecycle()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ClipDataSummary>() {
                    @Override
                    public void onCompleted() {
                        onRefreshFinished();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Stops the spinner first, then shows the retry dialog.
                        onRefreshFinished();
                        onClipListingLoadError(e);
                    }

                    @Override
                    public void onNext(ClipDataSummary summary) {
                        // Headers are set before the clip list, whose update then calls
                        // notifyDataSetChanged.
                        _sectionedRecyclerViewAdapter.setSections(summary.sections);
                        _adapter.update(summary.clips);
                    }
                });
    }

    /**
     * Clearing the flag keeps the delayed spinner check from turning the spinner on after the load
     * has already ended.
     */
    private void onRefreshFinished() {
        _isWaitingForReload = false;
        _refreshLayout.setRefreshing(false);
    }

    private void onClipListingLoadError(Throwable e) {
        Log.e("DVRClipFragment", "failed to load DVR clips", e);

        // Retry starts a fresh load through loadDVRClips; cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.dialog_title_dvr_clip_loading_fail))
                .setMessage(getString(R.string.dialog_message_dvr_clip_loading_fail))
                .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadDVRClips();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), null);

        builder.create().show();
    }

    /**
     * Header data for one month: firstPosition is the clip index the header precedes, and the
     * month and year are kept as display strings.
     */
    private class DateSection extends Section {
        @NonNull private final String year;
        private final String month;

        public DateSection(int firstPosition, @NonNull MonthYear m) {
            super(firstPosition, null);
            year = String.valueOf(m.year);
            // Short month names come from the default locale and are 0-based, so month 3 reads
            // index 2.
            final String [] months = DateFormatSymbols.getInstance().getShortMonths();
            month = months[m.month - 1];
        }

        private class DateSectionViewHolder {

        }
    }

    /**
     * Year and 1-based month pair used to detect month boundaries between sorted clips.
     */
    private static class MonthYear {
        public final int year;
        public final int month;

        MonthYear(int year, int month) {
            this.year = year;
            this.month = month;
        }

        /**
         * Equal when year and month both match; hashCode combines the same two fields, so it stays
         * consistent with equals.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;

            if (o instanceof MonthYear) {
                final MonthYear other = (MonthYear) o;
                result = (this.year == other.year) && (this.month == other.month);
            }

            return result;
        }

        @Override
        public int hashCode() {
            int result = year;
            result = 31 * result + month;
            return result;
        }

        @NonNull
        static MonthYear from(@NonNull ZonedDateTime name) {
            return new MonthYear(name.getYear(), name.getMonthValue());
        }
    }

    /**
     * Header row; registered on the scoped bus, so a column-count change resizes it at once, not
     * only on its next bind.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.month_name) TextView _monthTextView;
        @InjectView(R.id.year) TextView _yearTextView;

        public SectionViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
            _scopedBus.register(this);
        }

        @Subscribe
        public void onGridSizeChanged(@NonNull DVRColumnCountChangedEvent event) {
            updateViewWithGridColumnCount(event.columnCount);
        }

        public void update(Section section) {
            final DateSection dateSection = (DateSection) section;
            _monthTextView.setText(dateSection.month);
            _yearTextView.setText(dateSection.year);

            // Uses the live span count, so a recycled header matches the current grid.
            updateViewWithGridColumnCount(_gridLayoutManager.getSpanCount());
            itemView.invalidate();
        }

        /**
         * Font sizes are picked by the stored column-count index, not by columnCount; an index
         * without a dimension gives size 0. In a single-column grid the header height is fixed at
         * 200, otherwise the override is cleared. The cast relies on the gallery_header root being
         * an UploadDateHeaderView.
         */
        private void updateViewWithGridColumnCount(int columnCount) {
            int columnCountIndex = Settings.get().getPreferredDVRColumnCountIndex();

            _dateHeaderMonthSize = _dateHeaderMonthFonts.getDimensionPixelSize(columnCountIndex, 0);
            _dateHeaderYearSize = _dateHeaderYearFonts.getDimensionPixelSize(columnCountIndex, 0);

            _monthTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _dateHeaderMonthSize);
            _yearTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, _dateHeaderYearSize);

            UploadDateHeaderView headerView = (UploadDateHeaderView) itemView;
            if (columnCount == 1) {
                headerView.overrideViewHeight(200);
            } else {
                headerView.clearHeightOverride();
            }

            itemView.invalidate();
        }
    }

    /**
     * Supplies the clip rows; positions passed here index _dvrClips.
     */
    class DVRClipAdapter extends MonkeyRecyclerViewAdapterBase<DVRClipItem> {
        private List<DVRClipData> _dvrClips;

        @Override
        public DVRClipItem onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_view_dvr_clip, parent, false);
            DVRClipItem holder = new DVRClipItem(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(DVRClipItem holder, final int position) {
            final DVRClipData dvrClip = _dvrClips.get(position);
            // Applies the current span first, so date and time are hidden or shown to match the
            // grid before their texts are set.
            holder.updateViewWithGridColumnCount(_gridLayoutManager.getSpanCount());

            ZonedDateTime dt = dvrClip.clipStartTime();
            dt = dt.withZoneSameInstant(ZoneId.systemDefault());

            final Locale locale = Locale.getDefault();

            holder._clipName.setText(dvrClip.dvrCameraName);
            holder._clipDate.setText(dt.getMonth().getDisplayName(TextStyle.SHORT, locale) + " " + dt.getDayOfMonth());
            // The click action is replaced on each bind, so a recycled holder opens the clip it
            // now shows.
            holder.onClick = new Runnable() {
                @Override
                public void run() {
                    DvrPlaybackActivity.show(dvrClip, getContext());
                }
            };

            // convert to AM/PM representation
            int hour = dt.getHour();
            // Hours 0 to 11 are AM and 12 to 23 PM; hours 0 and 12 both display as 12, so 0:05
            // shows 12:05 AM and 13:30 shows 1:30 PM.
            String amPm = hour <= 11 ? "AM" : "PM";
            hour %= 12;
            if (hour == 0) hour = 12;
            // Minutes are zero-padded: hour 9 and minute 5 give 9:05.
            holder._clipTime.setText(String.format("%d:%02d", hour, dt.getMinute()));
            holder._clipAm.setText(amPm);

            // Requests made through the fragment follow its lifecycle, and loading into the
            // holder's ImageView replaces any earlier load for that view when it is recycled.
            RequestManager glideBuilder = Glide.with(DVRClipFragment.this);

            glideBuilder.load(SMDataFetcher.buildDVRThumbnailUrl(dvrClip.id))
                .centerCrop()
                .into(holder._thubmnail);
        }

        @Override
        public int getItemCount() {
            // Zero until the first successful load calls update.
            return _dvrClips == null ? 0 : _dvrClips.size();
        }

        /**
         * Replaces the list as given and redraws every row.
         */
        public void update(List<DVRClipData> clips) {
            _dvrClips = clips;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return _dvrClips.get(position);
        }
    }

    /**
     * Carries the sorted clips and their headers together from the io thread to the main thread.
     */
    class ClipDataSummary {
        public final List<DVRClipData> clips;
        public final Section[] sections;

        public ClipDataSummary(List<DVRClipData> clips, Section[] sections) {
            this.clips = clips;
            this.sections = sections;
        }
    }

    /**
     * Clip cell; registers on the scoped bus like the header, so column changes reach cells that
     * are already bound.
     */
    class DVRClipItem extends RecyclerView.ViewHolder {
        @InjectView(R.id.clip_thumbnail) ImageView _thubmnail;
        @InjectView(R.id.clip_name) TextView _clipName;
        @InjectView(R.id.clip_date) TextView _clipDate;
        @InjectView(R.id.clip_time) TextView _clipTime;
        @InjectView(R.id.clip_am) TextView _clipAm;

        private Runnable onClick;

        public DVRClipItem(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
            _scopedBus.register(this);
        }

        @Subscribe
        public void onGridSizeChanged(@NonNull DVRColumnCountChangedEvent event) {
            updateViewWithGridColumnCount(event.columnCount);
        }

        /**
         * At four or more columns only the thumbnail and camera name stay visible; below four,
         * date, time and AM/PM are shown again.
         */
        private void updateViewWithGridColumnCount(int columnCount) {
            if (columnCount >= 4) {
                _clipTime.setVisibility(View.GONE);
                _clipAm.setVisibility(View.GONE);
                _clipDate.setVisibility(View.GONE);
            } else {
                _clipTime.setVisibility(View.VISIBLE);
                _clipAm.setVisibility(View.VISIBLE);
                _clipDate.setVisibility(View.VISIBLE);
            }

            itemView.invalidate();
        }

        @OnClick(R.id.clip)
        public void doClicky() {
            // onClick stays null until the holder is first bound.
            if (onClick != null) {
                onClick.run();
            }
        }
    }

    /**
     * Posted after each column-count change; columnCount holds the count itself, not its index in
     * column_counts.
     */
    private class DVRColumnCountChangedEvent {
        public final int columnCount;

        private DVRColumnCountChangedEvent(int columnCount) {
            this.columnCount = columnCount;
        }
    }
}
