/*
 * Presents the SQLite table uploads as a Queue of file ids, ordered by crtime descending and then
 * by rowid ascending. Every read (peek, size, isEmpty, iteration, contains, toArray) goes through
 * skipQuery, which hides any id passed to skip. Skipped files therefore stay in the table but are
 * invisible to this instance. remove() takes the head that peek finds and deletes it by fileId.
 * The method set is only partly implemented: several Queue methods throw, and the rest work
 * directly on the table.
 */
package com.soldetra.syncapp.backend.upload;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import rx.Observable;
import rx.functions.Func1;

public class UploadQueue implements Queue<Long> {
	private SQLiteDatabase db;
	@NonNull
	protected List<Long> _skippedFileIds = new ArrayList<>();
	/**
	 * Seeded with the visible row count at construction and incremented after each successful
	 * insert. No removal or clear lowers it, so getTotalCount reports how many items were ever
	 * queued through this instance.
	 */
	private int _totalItems;

	protected UploadQueue() {
	}

	public UploadQueue(SQLiteDatabase db) {
		this.db = db;
		// The skip list is still empty here, so size() counts the whole table.
		_totalItems = size();
	}


	public UploadQueue(@NonNull SyncApplication context) {
		this(context.getDbAdapter().getDatabase());
	}


	@Override
	public boolean add(Long id) {
		//default the createtime to 0 if it isn't specified
		return add(id, 0);
	}

	public boolean add(Long id, long crtime) {
		ContentValues cv = new ContentValues();
		cv.put("fileId", id);
		cv.put("crtime", crtime);

		// With CONFLICT_REPLACE, a row that clashes with a table constraint replaces the old one
		// instead of failing. insertWithOnConflict returns the new rowid or -1, so a positive
		// value counts as success and also bumps _totalItems on a replacement.
		boolean success = db.insertWithOnConflict("uploads", null, cv, SQLiteDatabase.CONFLICT_REPLACE) > 0;

		if(success) {
			_totalItems++;
		}

		return success;
	}

	@Override
	public boolean addAll(@NonNull Collection<? extends Long> collection) {
		// Stops at the first failed insert. Ids before it stay added, and later ones are never
		// tried.
		for(Long i : collection) {
			if(!add(i)) return false;
		}

		return true;
	}

	@Override
	public void clear() {
		// Empties the table but leaves the skip list and _totalItems untouched.
		db.delete("uploads", null, null);
	}

	@Override
	public boolean contains(Object object) {
		long fileId;

		// Accepts an UploadingFileObject, matched by its getId, or a Long. Any other type fails
		// the cast with ClassCastException.
		if(object instanceof UploadingFileObject) {
			UploadingFileObject file = ((UploadingFileObject)object);
			fileId = file.getId();
		} else {
			fileId = (Long)object;
		}

		return _contains(fileId);
	}

	private boolean _contains(Long fileId) {
		// A limit of 1 is enough for an existence test. A skipped id reports false even though its
		// row is still present.
		Cursor c = skipQuery("fileId=?", new String[]{Long.toString(fileId)}, 1);
		int count = c.getCount();
		c.close();

		return count > 0;
	}

	@Override
	public boolean containsAll(@NonNull Collection<?> collection) {
		for(Object o : collection) {
			if(!contains(o)) return false;
		}
		return true;
	}

	@Override
	public boolean isEmpty() {
		return size()==0;
	}

	@NonNull
	@Override
	public Iterator<Long> iterator() {
		// The returned iterator owns this cursor and closes it only when hasNext reaches the end.
		Cursor c = skipQuery(null, null, -1);
		return new LongIterator(c, true);
	}

	@Override
	public boolean remove(Object object) {
		Long itemId = (Long)object;

		// Deletes every row with this fileId, whether or not the id is on the skip list.
		int deleteCount = db.delete("uploads", "fileId=?", new String[]{ String.valueOf(itemId)});

		return deleteCount > 0;
	}

	@Override
	public boolean removeAll(@NonNull Collection<?> collection) {
		for(Object o : collection) {
			if(!remove(o)) { return false; }
		}

		return true;
	}

	@Override
	public boolean retainAll(@NonNull Collection<?> collection) {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public int size() {
		// Counts only rows that are not skipped, so size and isEmpty drop after skip even though
		// nothing was deleted.
		Cursor c = skipQuery(null, null, -1);
		int count = c.getCount();
		c.close();
		return count;
	}

	@NonNull
	@Override
	public Object[] toArray() {
		Cursor c = skipQuery(null, null, -1);
		LongIterator iter = new LongIterator(c, true);

		ArrayList<Object> data = new ArrayList<>();

		while(iter.hasNext()) {
			data.add(iter.next());
		}

		return data.toArray(new Object[data.size()]);
	}

	@NonNull
	@Override
	public <T> T[] toArray(@NonNull T[] array) {
		throw new RuntimeException("Not implemented");
	}


	@Override
	public boolean offer(Long fileObject) {
		throw new RuntimeException("Not implemented");
	}

	@Nullable
	@Override
	public Long remove() {
		// The head is the first visible row in skipQuery order. For example, with rows at crtime 5
		// and 9, the row at 9 comes out first.
		Long peekedItem = peek();
		if(peekedItem==null) return null;

		db.delete("uploads", "fileId=?", new String[]{ String.valueOf(peekedItem)});

		return peekedItem;
	}

	@NonNull
	@Override
	public Long poll() {
		throw new RuntimeException("Not implemented");
	}

	@NonNull
	@Override
	public Long element() {
		throw new RuntimeException("Not implemented");
	}

	@Nullable
	@Override
	public Long peek() {
		Cursor c = skipQuery(null, null, 1);

		Long item = null;

		// Uses the iterator without auto-close, so this method closes the cursor itself on both
		// paths.
		LongIterator iter = new LongIterator(c);

		if(!iter.hasNext()) {
			c.close();
			return null;
		} else {
			item = iter.next();
		}

		c.close();

		return item;
	}




	private Cursor skipQuery(@Nullable String selection, @Nullable String[] selectionArgs, int limit) {
		// A limit of -1 means no LIMIT clause, which db.query takes as null.
		String limitStr = limit == -1 ? null : String.valueOf(limit);
		String orderBy = "crtime DESC, _ROWID_ ASC";
		Cursor c;

		// Appends fileId NOT IN (?,...) and joins the bind arguments so the caller's arguments
		// keep their positions ahead of the skip ids. For example, selection fileId=? with [7] and
		// skips [3,4] becomes fileId=? AND fileId NOT IN (?,?) with [7,3,4].
		if(_skippedFileIds.size() > 0) {
			String[] skipBlacklistArray = skippedFileIds();

			String placeholders = makePlaceholders(_skippedFileIds.size());

			String skipBlacklistWhere = "fileId NOT IN ("+ placeholders +")";
			if(selection!=null) {
				selection = selection + " AND " + skipBlacklistWhere;

				String[] newSelectionArgs = new String[
						(selectionArgs != null ? selectionArgs.length : 0) + _skippedFileIds.size()];

				if(selectionArgs != null) {
					System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
				}
				System.arraycopy(skipBlacklistArray, 0, newSelectionArgs, selectionArgs !=null ? selectionArgs.length : 0, skipBlacklistArray.length);

				selectionArgs = newSelectionArgs;
			} else {
				selection = skipBlacklistWhere;
				selectionArgs = skipBlacklistArray;
			}


			c = db.query("uploads", null, selection, selectionArgs, null, null, orderBy, limitStr);
		} else {
			c = db.query("uploads", null, selection, selectionArgs, null, null, orderBy, limitStr);
		}

		return c;
	}

	private String[] skippedFileIds() {
		// Bind arguments must be strings, so each skipped Long is converted with String.valueOf.
		List<String> skipBlacklist = Observable.from(_skippedFileIds)
				.map(new Func1<Long, String>() {
					@Override
					public String call(Long aLong) {
						return String.valueOf(aLong);
					}
				})
				.toList()
				.toBlocking()
				.first();
		return skipBlacklist.toArray(new String[skipBlacklist.size()]);
	}

	private String makePlaceholders(int len) {
		if (len < 1) {
			// It will lead to an invalid query anyway ..
			throw new RuntimeException("No placeholders");
		} else {
			// Produces len question marks joined by commas. For len 3 that is ?,?,?, five
			// characters, which equals the capacity 2*3-1.
			StringBuilder sb = new StringBuilder(len*2-1);
			sb.append("?");
			for (int i = 1; i < len; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}



	/**
	 * Causes the queue to skip the file with the specified id.
	 */
	public void skip(Long id) {
		// A repeated id is added again and only adds another placeholder, which NOT IN accepts.
		_skippedFileIds.add(id);
	}

	public int getTotalCount() {
		return _totalItems;
	}




	/**
	 * Walks a cursor from its first row and reads fileId on each step. next advances after
	 * reading, so hasNext only asks whether the cursor has moved past the last row.
	 */
	class LongIterator implements Iterator<Long> {
		private Cursor c;
		private int fileIdIdx;
		private boolean shouldClose = false;

		LongIterator(@NonNull Cursor c) {
			this.c = c;
			// On an empty cursor moveToFirst fails and fileIdIdx stays 0, but isAfterLast is then
			// true, so hasNext reports false before any read.
			if(c.moveToFirst()) {
				fileIdIdx = c.getColumnIndex("fileId");
			}
		}

		LongIterator(@NonNull Cursor c, boolean shouldClose) {
			this(c);
			this.shouldClose = shouldClose;
		}

		@Override
		public boolean hasNext() {
			boolean hasNext = true;

			if(c.isAfterLast()) {
				hasNext = false;
				//if we're the one constructing the cursor then close the cursor when we're done
				if(shouldClose) {
					if(!c.isClosed()) {
						c.close();
					}
				}
			}

			return hasNext;
		}

		@Override
		public Long next() {
			// Reads the current row before moving on. A call made after the end fails in getLong.
			Long id = c.getLong(fileIdIdx);
			c.moveToNext();
			return id;
		}

		@Override
		public void remove() {
			throw new RuntimeException("not implemented");
		}
	}


}
