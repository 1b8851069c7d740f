/*
 * Stores and loads BenchmarkResultDbEntry rows through a SQLiteOpenHelper, which creates the
 * results table on first use. Each entry maps to one row. Its ResultJson is written as JSON text
 * and read back with a mapper that tolerates unknown properties and has
 * SereiaJsonDeserializeModule registered. storeResult inserts a row and assigns the generated id,
 * and getAllResults reads every row, in the given order, into new entries.
 */
package com.nornetec.booga.application.model.result;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.sereia.model.ResultJson;
import com.nornetec.sereia.service.impl.SereiaJsonDeserializeModule;

import org.joda.time.Instant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The local results database (SQLite): one row per stored result, its scores kept as JSON.
 */
public class ResultsDataSource {

    /**
     * Ready-made orderBy for getAllResults that puts the oldest results first.
     */
    public static final String ORDER_BY_DATE = "utc_date ASC";

    private static final String DATABASE_NAME = "local_results.db";
    /**
     * Raising this calls the empty onUpgrade, which leaves the table as it is.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "results";
    /**
     * The order matters: getAllResults reads the cursor by these indexes, 0 to 6.
     */
    private static final String[] COLUMNS = {"id", "result_file_path", "result_json", "android_version",
            "utc_date", "test_version", "default_settings"};

    private final ObjectMapper mapper = JsonUtil.getCommonIgnoreErrorsMapper();
    private final SQLiteOpenHelper helper;

    public ResultsDataSource(Context context) {
        // The module is registered in the constructor, before any read or write uses the mapper.
        mapper.registerModule(new SereiaJsonDeserializeModule());
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "result_file_path TEXT, result_json TEXT, android_version TEXT, "
                        + "utc_date INTEGER, test_version TEXT, default_settings INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public List<BenchmarkResultDbEntry> getAllResults(String orderBy) {
        List<BenchmarkResultDbEntry> results = new ArrayList<>();
        // try-with-resources closes the cursor even when a row fails to parse.
        try (Cursor c = helper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, orderBy)) {
            while (c.moveToNext()) {
                BenchmarkResultDbEntry entry = new BenchmarkResultDbEntry();
                entry.setId(c.getLong(0));
                entry.setResultFilePath(c.getString(1));
                // A null result_json column gives a null result, which matches storeResult writing
                // null when the entry has no result.
                entry.setResult(c.isNull(2) ? null : mapper.readValue(c.getString(2), ResultJson.class));
                entry.setAndroidVersion(c.getString(3));
                entry.setUtcDate(new Instant(c.getLong(4)));
                entry.setTestVersion(c.getString(5));
                // storeResult writes only 1 or 0, so any other stored value reads as false.
                entry.setDefaultSettingsUsed(c.getInt(6) == 1);
                results.add(entry);
            }
        } catch (IOException e) {
            // Jackson's checked IOException becomes unchecked here, and one unreadable row fails
            // the whole read.
            throw new IllegalStateException("unreadable result in the results database", e);
        }
        return results;
    }

    /**
     * Stores the entry as a new row and gives it its id; an entry without a date is dated now.
     */
    public BenchmarkResultDbEntry storeResult(BenchmarkResultDbEntry entry) {
        if (entry.getUtcDate() == null) {
            entry.setUtcDate(Instant.now());
        }
        ContentValues values = new ContentValues();
        values.put("result_file_path", entry.getResultFilePath());
        try {
            values.put("result_json", entry.getResult() == null ? null : mapper.writeValueAsString(entry.getResult()));
        } catch (IOException e) {
            throw new IllegalArgumentException("result cannot be written as json", e);
        }
        values.put("android_version", entry.getAndroidVersion());
        values.put("utc_date", entry.getUtcDate().getMillis());
        values.put("test_version", entry.getTestVersion());
        values.put("default_settings", entry.isDefaultSettingsUsed() ? 1 : 0);
        // insertOrThrow throws SQLException on failure instead of returning -1, so any id set here
        // belongs to a real row.
        entry.setId(helper.getWritableDatabase().insertOrThrow(TABLE, null, values));
        return entry;
    }
}
