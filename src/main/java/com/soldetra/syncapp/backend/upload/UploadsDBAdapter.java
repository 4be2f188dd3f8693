package com.soldetra.syncapp.backend.upload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.sql.SQLException;

/**
 * Opens the "uploads" database: the upload queue ("uploads", read by UploadQueue), the upload
 * records ("uploaded_files", read by LocalFileInformation) and "chunks", which resetUploads empties.
 */
public class UploadsDBAdapter {
    private static final String DATABASE_NAME = "uploads";
    private static final int DATABASE_VERSION = 1;

    private final DatabaseHelper _helper;
    private SQLiteDatabase _db;

    private static class DatabaseHelper extends DeletingSQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // fileId is the MediaStore _ID of the local file; UNIQUE lets the inserts' conflict
            // rules replace or keep the row.
            db.execSQL("CREATE TABLE uploads (fileId INTEGER UNIQUE NOT NULL, crtime INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE uploaded_files (fileId INTEGER UNIQUE NOT NULL, localFileName TEXT, "
                    + "remoteFileName TEXT, remoteInode TEXT, justUploaded INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE chunks (fileId INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public UploadsDBAdapter(Context context) {
        _helper = new DatabaseHelper(context);
    }

    public UploadsDBAdapter open() throws SQLException {
        try {
            _db = _helper.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new SQLException("Couldn't open " + DATABASE_NAME, e);
        }
        return this;
    }

    public void close() {
        _helper.close();
        _db = null;
    }

    /**
     * Null until open() succeeds.
     */
    public SQLiteDatabase getDatabase() {
        return _db;
    }
}
