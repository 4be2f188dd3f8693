/*
 * Feeds a RecyclerView with the files of one directory and turns row taps into navigation or
 * selection. onBindViewHolder fills each row, routes clicks by the FileSelector's mode to the
 * DirectoryNavigator or to selection toggling, and asks the ItemMetadataLoader for details that
 * arrive later through a callback. The ViewHolder remembers the position it last showed, so the
 * loader learns which row moved and late callbacks for a reused holder are dropped. The item list
 * is shared with the caller: clear and replaceAll change it in place.
 */
package com.soldetra.syncapp.ui.filebrowser;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.data.FileMetadata;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.task.ItemMetadataLoader;
import com.soldetra.syncapp.ui.shared.adapter.MonkeyRecyclerViewAdapterBase;
import com.soldetra.syncapp.util.DisplayUtil;
import com.soldetra.syncapp.util.FileSelector;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class MyFilesFragmentRecyclerViewAdapter
		extends MonkeyRecyclerViewAdapterBase<MyFilesFragmentRecyclerViewAdapter.ViewHolder> {

	private List<FileObject> _items;
	private FileSelector _fileSelector;
	private ItemMetadataLoader _metadataLoader;
	private FileObject _currentDir;
	private String _selectionKey;
	private DirectoryNavigator _navigator;

	/**
	 * Row text colours are looked up once here and reused on every bind.
	 */
	private final int _selectedTextColor, _textColor;

	public MyFilesFragmentRecyclerViewAdapter(@NonNull Context context, List<FileObject> items,
											  FileSelector fileSelector, ItemMetadataLoader metadataLoader,
											  FileObject currentDir, String selectionKey, DirectoryNavigator navigator) {
		_items = items;
		_fileSelector = fileSelector;
		_metadataLoader = metadataLoader;
		_currentDir = currentDir;
		_selectionKey = selectionKey;
		_navigator = navigator;

		_selectedTextColor = context.getResources().getColor(R.color.file_row_selected_text);
		_textColor = context.getResources().getColor(R.color.file_row_text);
	}

	@Override
	public FileObject getItem(int position) {
		return _items.get(position);
	}

	public void clear() {
		_items.clear();
		notifyDataSetChanged();
	}

	public void setCurrentDir(FileObject currentDir) {
		_currentDir = currentDir;
	}

	public FileObject getCurrentDir() {
		return _currentDir;
	}

	/**
	 * Unlike clear, this does not call notifyDataSetChanged, so the caller must notify the
	 * RecyclerView after replacing the contents.
	 */
	public void replaceAll(@NonNull List<FileObject> items) {
		_items.clear();
		_items.addAll(items);
	}

	@NonNull
	public List<FileObject> getItems() {
		// The returned list is a read-only view, not a snapshot, so it reflects later clear and
		// replaceAll calls.
		return Collections.unmodifiableList(_items);
	}

	@Override
	@NonNull
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View listViewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.myfiles_list_row, parent, false);
		ViewHolder viewHolder = new ViewHolder(listViewItem);
		return viewHolder;
	}

	public interface DirectoryNavigator {
		void browseToPath(int position);
	}

	@Override
	public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

		// The old position must be read before it is overwritten, since both go to processItems
		// below; a holder that was never bound reports 0.
		final Integer oldPosition = holder.getPreviousPosition();
		holder.setPreviousPosition(position);

		final View listViewItem = holder.itemView;
		final FileObject obj = getItem(position);
		final FileObject tCurrentDir = _currentDir;

		// Recycled holders keep the previous row's styling, so the highlight is set again on every
		// bind.
		updateChecked(holder, obj);
		holder.itemView.setEnabled(true);

		listViewItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// In move mode only an unselected directory opens and other taps do nothing; in
				// select mode a tap toggles the item and repaints just this row; otherwise the
				// tapped position goes to the navigator.
				if (_fileSelector.isInMoveMode()) {
					if (!_fileSelector.getIsSelected(obj) && obj.isDirectory()) {
						_navigator.browseToPath(position);
					}
				} else if (_fileSelector.isInSelectMode()) {
					_fileSelector.toggleSelect(obj);
					updateChecked(holder, obj);
				} else {
					_navigator.browseToPath(position);
				}
			}
		});

		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press only when a listener is set; with none,
				// false leaves the event to the platform.
				if (_longClickListener != null) {
					_longClickListener.onLongClick(position);
					return true;
				}
				return false;
			}
		});

		_metadataLoader.processItems(oldPosition, position);
		// The loader gets the holder through a WeakReference, so a pending load does not by itself
		// keep a holder alive.
		_metadataLoader.getUpdatedData(obj, position, new WeakReference<>(holder),
				new ItemMetadataLoader.ItemMetadataCallback() {
					@Override
					public void callback(@NonNull FileObject updatedFile) {
						// Only refresh if the holder still shows this row of the same directory
						if (tCurrentDir.equals(_currentDir) && holder.getPreviousPosition() == position) {
							holder.populateFromFileObject(updatedFile);
						}
					}
				});
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return _items == null ? 0 : _items.size();
	}

	public void updateChecked(@NonNull ViewHolder viewHolder, FileObject object) {
		boolean isChecked = _fileSelector.getIsSelected(object);
		// A selected item is drawn plain while neither select nor move mode is on. Both branches
		// set background and colour, so a reused row loses an earlier highlight.
		if (isChecked && (_fileSelector.isInSelectMode() || _fileSelector.isInMoveMode())) {
			viewHolder.displayedOptions.setBackgroundResource(R.drawable.file_row_selected_background);
			viewHolder.filenameTextView.setTextColor(_selectedTextColor);

		} else {
			viewHolder.displayedOptions.setBackgroundResource(R.drawable.file_row_background);
			viewHolder.filenameTextView.setTextColor(_textColor);
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		@InjectView(R.id.filename)
		TextView filenameTextView;
		@InjectView(R.id.displayed_options)
		View displayedOptions;
		@InjectView(R.id.list_image)
		ImageView _fileIconImageView;
		@InjectView(R.id.directory_arrow)
		View _arrowView;
		@InjectView(R.id.spacer)
		TextView _spacerTextView;
		@InjectView(R.id.filesizeString)
		TextView _filesizeTextView;
		@InjectView(R.id.filedateString)
		TextView _filedateTextView;
		@InjectView(R.id.file_information)
		View _metadata;

		private int _oldPosition;

		public int getPreviousPosition() {
			return _oldPosition;
		}

		public void setPreviousPosition(int position) {
			_oldPosition = position;
		}

		public ViewHolder(@NonNull View view) {
			super(view);
			ButterKnife.inject(this, view);
		}

		public void setFilename(String filename, boolean isDirectory) {
			if (isDirectory) {
				filenameTextView.setText(filename);
				_fileIconImageView.setImageResource(R.drawable.icon_folder_b);
				_arrowView.setVisibility(View.VISIBLE);
			} else {
				_arrowView.setVisibility(View.GONE);
				// Files hide the arrow and take their icon from getMimetypeImageResourceId applied
				// to the name.
				setFilename(filename);
			}
		}

		public void setFilename(String filename) {
			filenameTextView.setText(filename);
			_fileIconImageView.setImageResource(FileMetadata.getMimetypeImageResourceId(filename));
		}

		public void setFilesize(String filesize) {
			fadeInText(_filesizeTextView, filesize);
			// The bullet separator appears only beside a non-empty size; an empty size clears it
			// at once, without a fade.
			if (!"".equals(filesize)) {
				fadeInText(_spacerTextView, "\u2022");
			} else {
				_spacerTextView.setText("");
			}
		}

		private void fadeInText(@NonNull TextView textView, String text) {
			// Only text arriving in an empty view fades in, over 400 ms; replacing existing text,
			// such as "3 Items" with "4 Items", is instant.
			if (textView.getText().length() == 0) {
				textView.setText(text);
				Animation in = new AlphaAnimation(0f, 1f);
				in.setDuration(400);
				textView.setAnimation(in);
			} else {
				textView.setText(text);
			}
		}

		public void setFileDateMicros(Long filedateMicros) {
			String dateText = filedateMicros == 0 ? "" : DisplayUtil.prettyDate(filedateMicros);
			fadeInText(_filedateTextView, dateText);
		}

		public void populateFromFileObject(@NonNull FileObject obj) {
			setFilename(obj.getName(), obj.isDirectory());

			if (obj.getDateMicros() == 0) {
				// Loading/not loaded
				setFilesize("");
				setFileDateMicros((long) 0);
			} else {
				// A directory shows its child count, so 3 children give "3 Items", while a file
				// shows its content length formatted by humanReadableByteCount.
				if (obj.isDirectory()) {
					int numItems = obj.getNumChildren();
					setFilesize(numItems + " Items");
				} else {
					setFilesize(DisplayUtil.humanReadableByteCount(obj.getContentLength(), true));
				}

				setFileDateMicros(obj.getDateMicros());
			}
		}
	}
}
