package com.soldetra.syncapp.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.data.model.FileObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * A RelativeLayout containing a Back Nav button on the left and breadcrumb "path" text in the remainder.
 *
 * The interface {@link DirectoryBreadcrumbListener} provides a way to receive callbacks to proceed
 * through the directory navigation process.
 */
public class DirectoryBreadcrumbView extends RelativeLayout {
    // Used to specify when we need to update the breadcrumb text during the next layout pass.
    private boolean _dirty = false;

    /**
     * Stays null until updateBackstack is called; the layout listener does nothing while it is
     * null.
     */
    @Nullable
    private List<FileObject> _backstack;
    private Typeface _bookTypeface;
    private Typeface _boldTypeface;
    /**
     * May be null; back clicks are dropped until one is set.
     */
    private DirectoryBreadcrumbListener _listener;
    @InjectView(R.id.breadcrumb_back_button) ImageButton _imageButton;
    @InjectView(R.id.breadcrumb_path_container) LinearLayout _breadcrumbPathContainer;

    public DirectoryBreadcrumbView(@NonNull Context context) {
        this(context, null);
    }

    public DirectoryBreadcrumbView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DirectoryBreadcrumbView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * buildBreadcrumbTextView picks the text color from isEnabled(). Marking the view dirty makes
     * the next layout pass rebuild the items in the new color.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // When enabling/disabling the breadcrumb view, we must remember to re-render the breadcrumb
        // list at the next layout pass.
        _dirty = true;

        // Use a bright white arrow when enabled, a dark one otherwise.
        int arrowResourceId = enabled ? R.drawable.icon_arrow_l_w : R.drawable.icon_arrow_l_db;
        _imageButton.setImageDrawable(getResources().getDrawable(arrowResourceId));
        super.setEnabled(enabled);
    }

    //region Initialization
    private void init(Context c) {
        View v = inflate(c, R.layout.breadcrumb_view, this);
        ButterKnife.inject(this, v);

        _imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the view is disabled.
                if(_listener != null && isEnabled())
                    _listener.onBackNavigationClicked();
            }
        });

        // Loaded once per view and reused for every rebuilt item.
        _bookTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/IntCircularPTT-Book.ttf");
        _boldTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/IntCircularPTT-Bold.ttf");

        // Rebuild the breadcrumb text during the next layout pass, once the container has a size.
        _breadcrumbPathContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every global layout, so it returns early unless a rebuild is pending.
                // The backstack must not be empty: index 0 is renamed below, and set(0, …) throws
                // on an empty list.
                if(!_dirty || _backstack == null) return;

                // The backstack is walked from the end, since every element is inserted at the
                // front of the container.
                List<String> directoryNames = new ArrayList<>(Observable.from(_backstack)
                        .map(new Func1<FileObject, String>() {
                            @Override
                            public String call(@NonNull FileObject fileObject) {
                                return fileObject.getName();
                            }
                        })
                        .toList()
                        .toBlocking()
                        .first());

                // We want the root directory to be called "Home" which is accessed at index 0
                directoryNames.set(0, "Home");

                // Cleared before the views change, so the layout pass caused by the addView calls
                // below doesn't rebuild again.
                _dirty = false;

                // Clear current directory names (since we might be re-laying out the same backstack due
                // to the View being disabled and now re-enabled).
                _breadcrumbPathContainer.removeAllViews();

                // The width is used during our sizing calculations.
                _breadcrumbPathContainer.measure(0, 0);
                // Width from the last layout. Each added item's measured width is taken off this
                // budget, and it may go negative.
                int remainingContainerWidth = _breadcrumbPathContainer.getWidth();

                // The ellipsis width is reserved up front, even if the ellipsis is never shown, so
                // there is room for it when entries overflow.
                TextView leadingEllipsis = buildBreadcrumbTextView();
                leadingEllipsis.setTypeface(_bookTypeface);
                leadingEllipsis.setText("…");
                leadingEllipsis.measure(0, 0);
                remainingContainerWidth -= leadingEllipsis.getMeasuredWidth();

                // Goes from the current directory back to the root. Each separator and entry is
                // inserted at the front. For [Home, A, B]: [" / ", B], then [" / ", A, " / ", B],
                // then [Home, " / ", A, " / ", B].
                for(int i = directoryNames.size()-1; i >= 0; i--) {
                    int indexToInsertAt = 0;

                    // Insert the path separator between path items. But we want this to render on the right
                    // side of the text, so we index by our current insertion count.
                    if(i != 0) {
                        TextView separatorView = buildBreadcrumbTextView();
                        separatorView.setTypeface(_bookTypeface);
                        separatorView.setText(" / ");
                        separatorView.measure(0, 0);
                        remainingContainerWidth -= separatorView.getMeasuredWidth();
                        _breadcrumbPathContainer.addView(separatorView, indexToInsertAt);
                        // We just added a View so we need to increment our insertion point
                        indexToInsertAt++;
                    }

                    String dir = directoryNames.get(i);
                    TextView backStackEntry = buildBreadcrumbTextView();

                    // The last entry of the breadcrumb list is rendered with the bold `Typeface`
                    if(i == directoryNames.size()-1) {
                        backStackEntry.setTypeface(_boldTypeface);
                    } else {
                        backStackEntry.setTypeface(_bookTypeface);
                    }

                    backStackEntry.setText(dir);
                    backStackEntry.measure(0, 0);
                    int textViewWidth = backStackEntry.getMeasuredWidth();

                    // An entry wider than the space left is clipped to fit. The full width is
                    // still subtracted below, so the budget drops to zero or less and the loop
                    // stops after this entry.
                    if(textViewWidth > remainingContainerWidth) {
                        backStackEntry.setWidth(remainingContainerWidth);
                    }

                    remainingContainerWidth -= textViewWidth;
                    _breadcrumbPathContainer.addView(backStackEntry, indexToInsertAt);

                    // If the remaining width becomes less than or equal to 0, then we just added the
                    // last displayed backstack entry, and we add an ellipsis to indicate to the user
                    // that there are other items in the backstack. No ellipsis is needed when the
                    // entry being processed is the root directory.
                    if(remainingContainerWidth <= 0) {
                        if(i > 0) {
                            _breadcrumbPathContainer.addView(leadingEllipsis, 0);
                        }

                        break;
                    }
                }
            }
        });
    }
    //endregion

    @NonNull
    private TextView buildBreadcrumbTextView() {
        // Passing this as root with attach false gives the item layout params without adding it
        // here; the caller adds it to the path container.
        TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.breadcrumb_item_view, this, false);
        if (!isEnabled()) {
            // The disabled color is applied only when the item is created; enabled items keep the
            // layout's color.
            view.setTextColor(getResources().getColor(R.color.breadcrumb_text_disabled));
        }
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The list is kept by reference and read at the next global layout pass; nothing is redrawn
     * immediately.
     */
    public void updateBackstack(@NonNull List<FileObject> backstack) {
        _backstack = backstack;
        _dirty = true; // marks the View as needing to perform measurement
    }

    public void setListener(DirectoryBreadcrumbListener listener) {
        _listener = listener;
    }

    //region DirectoryBreadcrumbListener
    /**
     * An interface relating callbacks to navigation events taking place with this View
     */
    public interface DirectoryBreadcrumbListener {
        void onBackNavigationClicked();
    }
    //endregion
}
