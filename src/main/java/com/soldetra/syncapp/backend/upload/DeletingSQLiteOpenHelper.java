/*
 * An SQLiteOpenHelper base that answers a schema downgrade by discarding the database file and
 * recreating it instead of failing. onDowngrade is final and throws a dedicated exception.
 * getWritableDatabase catches that exception, moves the file aside or deletes it, then opens
 * again. With no file present, the helper builds a fresh database through the subclass's onCreate.
 */
package com.soldetra.syncapp.backend.upload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.util.Log;

import java.io.File;

public abstract class DeletingSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = Log.getLogTag(DeletingSQLiteOpenHelper.class);

    private final File mDatabaseFile;

    public DeletingSQLiteOpenHelper(Context context, String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        mDatabaseFile = context.getDatabasePath(name);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db;
        try {
            db = super.getWritableDatabase();
        } catch (SQLiteDowngradeFailedException e) {
            // Downgrades aren't supported: get rid of the old database file and recreate it

            File deleteme = new File(mDatabaseFile.getAbsoluteFile().getParentFile(),"_delete");
            boolean moveFailed = !mDatabaseFile.renameTo(deleteme);
            if (moveFailed) {
                // rename failed, so just delete instead
                if (!mDatabaseFile.delete()) {
                    throw new RuntimeException("couldn't get rid of old database, no solution to this");
                }
            }
            // When the rename failed and the file was deleted directly, deleteme does not exist,
            // so this warning is logged in that case too.
            if (!deleteme.delete()){
                Log.w(TAG, "couldn't delete file, but it's out of the way now anyway");
            }

            // The file is gone now, so this open creates the schema from scratch.
            db = super.getWritableDatabase();
        }
        return db;
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Being final, subclasses cannot override it, so every downgrade is routed into the
        // recreate path.
        throw new SQLiteDowngradeFailedException();
    }

    static class SQLiteDowngradeFailedException extends SQLiteException {
        public SQLiteDowngradeFailedException() {
        }
    }

}
