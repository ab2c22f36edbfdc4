/*
 * Holds one version's hole-file entries in memory, keyed by name, mirrored in the SQLite database
 * lbcfg in table hole_config or hole_v4. The constructor loads the rows for the version,
 * inflateAll replaces them, inflate marks one entry as filled, and clear removes them. Counters
 * track total entries, inflated entries and the bytes of inflated entries.
 */
package com.galtenor.lebian.main.bwbx.archive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galtenor.lebian.main.download.BwbxUtil;

import java.util.HashMap;

public class HoleConfig extends HashMap<String, HoleFileEntry> {

    private static final String TAG = "AssetCompat";

    /**
     * These counters change only in loadEntries, inflate, inflateAll and clear, not on plain map
     * puts or removes.
     */
    private int total;
    private int inflate;
    private long size;
    private String version;
    private DbHelper dbHelper;
    private String tableName;

    public HoleConfig(final Context context, final String version, boolean isP404) {
        tableName = isP404 ? "hole_v4" : "hole_config";
        Log.d("HoleConfig", "TABLE_HOLE_CONFIG:" + tableName);
        dbHelper = new DbHelper(context,1);
        this.version = version;
        loadEntries();
    }

    /**
     * Builds the row for one entry; its id, name plus version, is the primary key, so a REPLACE
     * insert overwrites that entry's earlier row.
     */
    private ContentValues toValues(String name) {
        HoleFileEntry holeFileEntry = get(name);
        ContentValues contentValues = new ContentValues();
        contentValues.put("id",holeFileEntry.getId());
        contentValues.put("name",holeFileEntry.getName());
        contentValues.put("position",holeFileEntry.getPosition());
        contentValues.put("inflate",holeFileEntry.isInflated()? 1 : 0);
        contentValues.put("version",version);
        contentValues.put("md5",holeFileEntry.getMd5());
        contentValues.put("size",holeFileEntry.getSize());
        return contentValues;
    }

    private void loadEntries(){
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        // With glob, a version containing no wildcard characters matches only rows with exactly
        // that version.
        Cursor cursor = writableDatabase.rawQuery("SELECT * FROM " + tableName + " where version glob ?",
                new String[]{String.valueOf(version)});

        try {

            while (cursor.moveToNext()){
                String name = cursor.getString((cursor.getColumnIndexOrThrow("name")));
                int position = cursor.getInt((cursor.getColumnIndexOrThrow("position")));
                boolean inflate = cursor.getInt((cursor.getColumnIndexOrThrow("inflate"))) != 0;
                int size = cursor.getInt((cursor.getColumnIndexOrThrow("size")));
                String md5 = cursor.getString((cursor.getColumnIndexOrThrow("md5")));
                String version = cursor.getString((cursor.getColumnIndexOrThrow("version")));

                // Size counts only inflated entries, so getSize reports the bytes already filled
                // in.
                if(inflate){
                    this.inflate++;
                    this.size += size;
                }
                total++;
                HoleFileEntry holeFileEntry = new HoleFileEntry(name, position, size, md5, inflate, version);
                put(name,holeFileEntry);
                if(BwbxUtil.DEBUG) {
                    Log.d(TAG, "inflateInternal name:" + name + " entry:" + holeFileEntry);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "inflateInternal error version"+version + " data" + this);
        } finally {
            cursor.close();
        }
        if (BwbxUtil.DEBUG) {
            Log.d(TAG, "inflateInternal version"+version + " data" + this);
        }
    }

    @Override
    public void clear() {
        // Rows are deleted only when the map held entries, so clearing an empty config leaves the
        // table untouched.
        boolean hadEntries = !isEmpty();
        super.clear();
        total = 0;
        inflate = 0;
        size = 0;
        if(hadEntries){
            SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
            writableDatabase.execSQL("delete from " + tableName + " where version glob ?", new Object[]{version});
            Log.d(TAG, "delete success");
        }
    }

    public int getInflateCount() {
        return inflate;
    }

    public long getSize() {
        return size;
    }

    public int getTotalCount() {
        return total;
    }

    /**
     * The flag is set first so that toValues writes inflate=1; if the write throws, the flag is
     * reset and the counters stay unchanged.
     */
    public void inflate(String name) {
        HoleFileEntry holeFileEntry = get(name);
        holeFileEntry.setInflated(true);
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            writableDatabase.insertWithOnConflict(tableName,null, toValues(name),SQLiteDatabase.CONFLICT_REPLACE);
            writableDatabase.setTransactionSuccessful();
            inflate++;
            size += holeFileEntry.getSize();
        } catch (Exception e) {
            holeFileEntry.setInflated(false);
            e.printStackTrace();
            Log.d(TAG, "inflate: "+e);
        } finally {
            writableDatabase.endTransaction();
        }

    }

    /**
     * Replaces this version's entries with map in one transaction. clear resets size and it is not
     * recomputed here, so it counts only entries inflated later through inflate.
     */
    public void inflateAll(HashMap<String,HoleFileEntry> map){
        clear();
        putAll(map);
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            for (String name : keySet()) {
                writableDatabase.insertWithOnConflict(tableName,null, toValues(name),SQLiteDatabase.CONFLICT_REPLACE);

                if(get(name).isInflated()){
                    inflate++;
                }
                total++;
            }
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "inflateAll: "+e);
            e.printStackTrace();
        } finally {
            writableDatabase.endTransaction();
        }
        if(BwbxUtil.DEBUG){
            Log.d(TAG, "inflateAll: "+this);
        }
    }

    private class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context, int version) {
            // Both tables live in database lbcfg at schema version 1, and onCreate creates both.
            super(context, "lbcfg", null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists hole_config('id'not null primary key,'name' TEXT not null , 'position' int, 'inflate' int, 'size' int, 'md5' TEXT, 'version' VARCHAR) ");
            db.execSQL("create table if not exists hole_v4('id'not null primary key,'name' TEXT not null , 'position' int, 'inflate' int, 'size' int, 'md5' TEXT, 'version' VARCHAR) ");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
