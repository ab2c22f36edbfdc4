/*
 * Keeps one version's name-to-entry table in memory and mirrors it in the hole_config table of the
 * lbcfg SQLite database, so a hole file's layout and fill progress outlive the process. The
 * constructor loads this version's rows; inflateAll replaces them with a newly built table,
 * inflate upserts one entry after its data is written, and clear deletes them. Beside the map it
 * counts entries, inflated entries and the bytes of inflated entries, which the manager reports.
 */
package com.galtenor.lebian.main.bwbx.hole;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galtenor.lebian.main.download.BwbxUtil;

import java.util.HashMap;

public class HoleIndex extends HashMap<String, HoleFileEntry> {

    /**
     * totalCount counts loaded or inserted entries, inflateCount those marked inflated, and
     * totalSize the bytes of inflated entries; clear resets all three.
     */
    private int totalCount;
    private int inflateCount;

    private HoleDbHelper dbHelper;
    private long totalSize;
    private String version;


    public HoleIndex(Context context, String version) {
        // Schema version 1; one database holds every version, with rows told apart by their
        // version column.
        dbHelper = new HoleDbHelper(context, 1);
        this.version = version;
        loadFromDatabase();
    }

    /**
     * The name must be in the map; the row's version is this index's, not the entry's field, and
     * id as primary key makes an upsert overwrite the row for the same name and version.
     */
    private ContentValues toContentValues(String name) {
        HoleFileEntry entry = get(name);
        ContentValues cv = new ContentValues();
        cv.put("id", entry.getId());
        cv.put("name", entry.getName());
        cv.put("position", entry.getPosition());
        cv.put("inflate", entry.isInflated() ? 1 : 0);
        cv.put("version", version);
        cv.put("md5", entry.getMd5());
        cv.put("size", entry.getSize());
        return cv;
    }

    private void loadFromDatabase() {
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        // Selects rows whose version column matches this index's version under GLOB, with the
        // version written straight into the SQL text.
        Cursor cursor = dbw.rawQuery("SELECT * FROM hole_config where version glob " + version, null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                int position = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
                boolean inflated = cursor.getInt(cursor.getColumnIndexOrThrow("inflate")) != 0;
                int size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                String md5 = cursor.getString(cursor.getColumnIndexOrThrow("md5"));
                String version = cursor.getString(cursor.getColumnIndexOrThrow("version"));
                // Counters are rebuilt from the rows rather than stored, so they reflect what the
                // table holds for this version.
                if (inflated) {
                    inflateCount++;
                    totalSize += size;
                }
                totalCount++;
                put(name, new HoleFileEntry(name, position, size, md5, inflated, version));
            }
        } catch (Exception e) {
            Log.d("AssetCompat", "inflateInternal error version" + version + " data" + this);
        } finally {
            cursor.close();
        }
        if (BwbxUtil.DEBUG) {
            Log.d("AssetCompat", "inflateInternal version" + version + " data" + this);
        }
    }

    @Override
    public void clear() {
        boolean hadEntries = !isEmpty();
        super.clear();
        totalCount = 0;
        inflateCount = 0;
        totalSize = 0;
        // The database delete runs only when the map held entries, so clearing an empty index
        // leaves stored rows for this version in place.
        if (hadEntries) {
            SQLiteDatabase dbw = dbHelper.getWritableDatabase();
            dbw.execSQL("delete from hole_config where version glob " + version);
            Log.d("AssetCompat", "delete success");
        }
    }

    public int getInflateCount() {
        return inflateCount;
    }

    public long getSize() {
        return totalSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * The name must be in the map, or setInflated throws on null. The flag is set first so the
     * stored row says inflated; if the upsert throws, the flag is restored to false.
     */
    public void inflate(String name) {
        HoleFileEntry entry = get(name);
        entry.setInflated(true);
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        dbw.beginTransaction();
        try {
            dbw.insertWithOnConflict("hole_config", null, toContentValues(name), SQLiteDatabase.CONFLICT_REPLACE);
            dbw.setTransactionSuccessful();
            // Counters change only once the upsert succeeded; callers check isInflated first so
            // one entry is not counted twice.
            inflateCount++;
            totalSize += entry.getSize();
        } catch (Exception e) {
            entry.setInflated(false);
            e.printStackTrace();
            Log.d("AssetCompat", "inflate: " + e);
        } finally {
            dbw.endTransaction();
        }
    }

    public void inflateAll(HashMap<String, HoleFileEntry> index) {
        // Deletes this version's old rows and resets the counters, which the loop below recounts;
        // totalSize stays zero on this path.
        clear();
        putAll(index);
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        dbw.beginTransaction();
        try {
            for (String name : keySet()) {
                dbw.insertWithOnConflict("hole_config", null, toContentValues(name), SQLiteDatabase.CONFLICT_REPLACE);
                if (get(name).isInflated()) {
                    inflateCount++;
                }
                this.totalCount++;
            }
            dbw.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("AssetCompat", "inflateAll: " + e);
            e.printStackTrace();
        } finally {
            dbw.endTransaction();
        }
        if (BwbxUtil.DEBUG) {
            Log.d("AssetCompat", "inflateAll: " + this);
        }
    }

    /**
     * Opens lbcfg at schema version 1 and creates hole_config when the database is first created;
     * onUpgrade does nothing.
     */
    private class HoleDbHelper extends SQLiteOpenHelper {
        public HoleDbHelper(Context context, int version) {
            super(context, "lbcfg", null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id as primary key is what lets the CONFLICT_REPLACE upserts replace an entry's
            // existing row.
            db.execSQL("create table if not exists hole_config('id'not null primary key,'name' TEXT" +
                    " not null , 'position' int, 'inflate' int, 'size' int, 'md5' TEXT, 'version' VARCHAR) ");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
