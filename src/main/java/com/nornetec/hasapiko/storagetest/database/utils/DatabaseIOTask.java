/*
 * Measures SQLite insert, read, update and delete speed on recipe rows and reports each phase as
 * results on the shared context. executeTask runs the four phases in a fixed order, passing the
 * accumulated progress value from one to the next. Insert fills the ids list, and read, update and
 * delete all work from that list, so insert must come first. Each phase clears and refills
 * myresults with per-operation or per-batch timings. It records an averaged SECONDARY result and a
 * PRIMARY operations-per-second figure, then closes the handler.
 */
package com.nornetec.hasapiko.storagetest.database.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornetec.hasapiko.R;
import com.nornetec.hasapiko.storagetest.TaskThread;
import com.nornetec.hasapiko.storagetest.Utils;
import com.nornetec.hasapiko.storagetest.model.StorageResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseIOTask extends TaskThread {
    /**
     * Full-scale value of the progress bar, read from resources. Each of the TEST_NUMBER phases
     * adds roughly a quarter of it.
     */
    final int progressMaxValue;
    /**
     * Timing samples in milliseconds for the current phase. Every phase after insert clears this
     * list before filling it, so only one phase's samples are held at a time.
     */
    ArrayList<Double> myresults;
    int nLoops;
    int nRecords;
    private static final String KEY_STR = "key-str";
    private static final String KEY_BOOL = "key-bool";
    private static final String KEY_INT = "key-int";
    private static final String KEY_LONG = "key-long";
    private static final String KEY_FLOAT = "key-float";
    /**
     * Number of phases that share the progress bar (insert, read, update, delete), used as a
     * divisor in every progress calculation.
     */
    private static final int TEST_NUMBER = 4;

    private static final Logger log = LoggerFactory.getLogger(DatabaseIOTask.class);

    DatabaseHandler db;

    /**
     * Ids of every row inserted by executeInsert. The read, update and delete phases all index
     * into this list.
     */
    private ArrayList<String> ids;

    /**
     * The handler is created here but only opened in executeTask. The task text starts on the
     * insert label because insert is the first phase to run.
     */
    public DatabaseIOTask(Context myContext, int nRecords, int nLoops) {
            super(myContext);

            db = new DatabaseHandler(getMyContext());

            this.nLoops = nLoops;
            this.nRecords = nRecords;

            myresults = new ArrayList<Double>();

            progressMaxValue = myContext.getResources().getInteger(R.integer.progress_max_value);

            getMyContext().changeTaskText(myContext.getString(R.string.TaskSQLiteInsert));

    }

    @Override
    protected void executeTask() {
        // A failure to create the database is only logged, and the phases still run afterwards.
        try {
            db.createDataBase();
        } catch (IOException e) {
            log.error("Error while creating database", e);
        }
		getMyContext().updateProgressIndicator(getMyContext().getResources().getString(R.string.progress_database_performance_msg));
        // Each phase returns the progress reached so far, and the next phase adds its own share on
        // top of that value. The nesting therefore fixes the order as insert, read, update,
        // delete.
        executeDelete(executeUpdate(executeRead(executeInsert())));
        db.close();
    }

    /**
     * Writes nLoops*250 entries, five typed keys each, into one editor and commits once. It logs
     * an estimated data size, the elapsed milliseconds and the writes per second. It then times a
     * single commit of one RandomString value sized from that estimate into a second preferences
     * file.
     */
    @Deprecated
    private void executeSharedPreferencesTest(int progress) {//write test directly to sharde pref
        int i, nSup_for=nLoops*250;
        getMyContext().changeTaskText("Writing on SharedPreferences");
        String KEY;
        SharedPreferences SP = getMyContext().getSharedPreferences("PREFS_TEST", 0);

        SP.edit().clear().commit();

        final Long MAP_CONST_LENGTH = 17L;

        long start = 0;
        double myDiff = 0;
        Long shardPrefSize = 0L;




        start = System.nanoTime();
        SharedPreferences.Editor editor = SP.edit();
        for(i = 0; i< ( nSup_for); i++) {

             editor.putBoolean(KEY_BOOL + i, true).putFloat(KEY_FLOAT + i, (float) i + 0.5f).putInt(KEY_INT + i, i)
                    .putLong(KEY_LONG + i, i).putString(KEY_STR + i, "str" + i);
            // The size estimate counts the key and value characters times 2, plus MAP_CONST_LENGTH
            // for each entry. For i = 3 that is (10+11+9+10+9+4)*2+17 = 123.
            shardPrefSize += ((KEY_BOOL + i).length() + (KEY_FLOAT + i).length()+ (KEY_INT + i).length() +
                    (KEY_LONG + i).length() + (KEY_STR + i).length() + ("str" + i).length()) * 2 + MAP_CONST_LENGTH;

            getMyContext().showProgress((progressMaxValue * i / (nSup_for * TEST_NUMBER))/2 + progress);
        }
        editor.commit();
        log.debug("SHARED_PREF_WRITE_DATA: " + shardPrefSize/1000 + " KB");
        // The nanosecond difference is divided as a long, so the milliseconds are truncated before
        // they are stored in the double.
        myDiff = (System.nanoTime() - start) / 1000000;
        log.debug("SHARED_PREF_WRITE_MS: " + myDiff);
        log.debug("SHARED_PREF_WRITE_IOPS: " + (int) ((double) (nSup_for * 5) / (myDiff/1000)));



        SP = getMyContext().getSharedPreferences("PREFS_TEST_2", 0);

        SP.edit().clear().commit();

        int length = (int)(shardPrefSize/2L-14);
        RandomString rnd = new RandomString(length);

        String data =  rnd.nextString();
        start = System.nanoTime();
        SP.edit().putString("key-str", data).commit();
        myDiff = (System.nanoTime() - start) / 1000000;
        log.debug("SHARED_PREF_WRITE_BIG_STRING_LEHGHT: " + data.length());
        log.debug("SHARED_PREF_WRITE_BIG_STRING_MS: " + myDiff);

    }

    /**
     * Runs nLoops batches of nRecords inserts, each read from a freshly opened asset reader. It
     * stores the wall time of each batch in myresults. Throughput is computed from the summed
     * insert-only time that the parser reports.
     */
    private int executeInsert() {
        RecipeParser parser = new RecipeParser(getMyContext(), db);
		ids = new ArrayList<String>();
		final int SKIP = 1600;
        int progress = 0, i;
		BufferedReader reader = parser.skipLines(SKIP);
		double newDuration = 0;
        long totalInsertionTime = 0;

		long start = 0;

        for (i = 0; i < nLoops; i++) {
			reader = parser.skipLines(nRecords * i);
			start = System.currentTimeMillis();
			ids.addAll(parser.addRowsToDatabase(nRecords, reader));
            totalInsertionTime += parser.getInsertionTime();
			newDuration = System.currentTimeMillis() - start;
			myresults.add(newDuration);
            // Integer progress after batch i. With a max of 100 and nLoops = 5 it gives 5 after
            // the first batch and 25 after the last.
            progress = progressMaxValue * (i + 1) / (nLoops * TEST_NUMBER);
            getMyContext().showProgress(progress);
        }
		try {
			reader.close();
		} catch (IOException e) {
            log.error("Error while closing reader", e);
		}

        double result = Utils.getAVGResult(myresults, true);
        getMyContext().results.add(new StorageResult(StorageResult.Type.SECONDARY, StorageResult.Key.SQL_INSERT, result));
        log.debug("DATABASE_\u0399NSERT: " + result);
        // A total below one millisecond would otherwise make the division below yield infinity.
        if (totalInsertionTime == 0) {//to avoid zero-division
            totalInsertionTime = 1;
        }
        // Rows per second over insert time only. For example, 500 ids in 250 ms gives 2000.
        final int IOPS = (int) (ids.size() / (totalInsertionTime / 1000f));
        log.debug("DATABASE_\u0399NSERT IOPS: " + IOPS);
        getMyContext().results.add(new StorageResult(StorageResult.Type.PRIMARY, StorageResult.Key.SQL_INSERT, (double) IOPS));
        return progress;
    }

    /**
     * Reads ids.size()*3 rows by id in TEST_N timed rounds and cycles through the ids. It reports
     * the average round time and the reads per second.
     */
    private int executeRead(int progress) {
        int TEST_N = 10;
        int read = 0;
        int readProgress = 0;
        int i;
        getMyContext().changeTaskText(getMyContext().getString(R.string.TaskSQLiteRead));
        myresults.clear();
        // With 500 ids, TOT is 1500 and each of the 10 rounds reads 150 rows. When ids is empty,
        // read is 0 and no lookups happen.
        int TOT = ids.size() * 3;
        read = TOT / TEST_N;

        ArrayList<Double> random_medium = new ArrayList<Double>();
        double random_medium_tot = 0;
        final double SEC2MILLI = 1000;
        double sublist_duration;
        for (i = 0; i < TEST_N; i++) {

			long start = System.nanoTime();

            for(int z = 0; z < read; z++) {
                // The modulo wraps past the end of ids, so each id is read about three times in
                // insertion order.
                db.getRecipeFromId(ids.get((z + i * read) % ids.size()));
                readProgress = (progressMaxValue * (1 + z + i * read) / (TOT * TEST_NUMBER));
                getMyContext().showProgress(progress + readProgress);
            }

            // Nanoseconds to milliseconds, keeping the fraction, so fast reads never add up to 0.
            sublist_duration = (System.nanoTime() - start) / 1000000d;
            random_medium.add(sublist_duration);
            random_medium_tot += sublist_duration;

        }


        log.debug("DATABASE_READ" + "_test_n: " + random_medium.size());
        double avg = Utils.getAVGResult(random_medium, true);
        getMyContext().results.add(new StorageResult(StorageResult.Type.SECONDARY, StorageResult.Key.SQL_READ, avg));
        log.debug("DATABASE_READ" + "_avg: " + avg + " ms");
        // TOT divided by total milliseconds, scaled to seconds. For example, 1500 reads in 300 ms
        // gives 5000.
        final int IOPS = (int)(TOT / random_medium_tot * SEC2MILLI);
        getMyContext().results.add(new StorageResult(StorageResult.Type.PRIMARY, StorageResult.Key.SQL_READ, (double) IOPS));        log.debug("DATABASE_READ_IOPS: " + IOPS + " iops");
        return progress + readProgress;
    }

    /**
     * Sets prepTime on every inserted row in random order, timing each call. Progress advances
     * once per nRecords updates, so a full set of nLoops*nRecords ids adds a quarter of the
     * maximum.
     */
    private int executeUpdate(int progress) {
        long start, finish;
		getMyContext().changeTaskText(getMyContext().getString(R.string.TaskSQLiteUpdate));
        myresults.clear();

        // A shuffled permutation of indexes 0..size-1 makes each row updated exactly once, but not
        // in insertion order.
        ArrayList<Integer> rand_id = generateUniqueRandomNumbers(ids.size());
        start = System.currentTimeMillis();
        long updateDiff = 0;
        double newDuration = 0;
        int count = 0;
        int step = 1;
        int updateProgress = 0;
        int i;
        for (i = 0; i < ids.size(); i++) {
            count++;
            long updateStart = System.currentTimeMillis();
			db.updateRecord(ids.get(rand_id.get(i)), "prepTime", "1hour");
            newDuration = System.currentTimeMillis() - updateStart;
            myresults.add(newDuration);
            if (count == nRecords) {
                count = 0;
                updateProgress = progressMaxValue * step / (nLoops * TEST_NUMBER);
                getMyContext().showProgress(progress + updateProgress);
                step++;
            }
        }

        finish = System.currentTimeMillis();

        double result = Utils.getAVGResult(myresults, true);
        getMyContext().results.add(new StorageResult(StorageResult.Type.SECONDARY, StorageResult.Key.SQL_UPDATE, result));


        updateDiff = finish - start;
        if (updateDiff == 0) {//to avoid zero-division
            updateDiff = 1;
        }

        log.debug("BUG: ids size: {}, updateDiff: {}, division: {}", ids.size(), updateDiff, (updateDiff / 1000));
        log.debug("BUG: ids size: {}, updateDiff: {}, divisionF: {}", ids.size(), updateDiff, (updateDiff / 1000f));

        // Rows per second over the whole loop's wall time, which includes the progress calls. The
        // elapsed time was clamped to at least 1 ms above.
        final int IOPS = (int) (ids.size() / (updateDiff / 1000f));
        log.debug("DATABASE_UPDATE IOPS: " + IOPS + " " + updateDiff + " " + ids.size());
		getMyContext().results.add(new StorageResult(StorageResult.Type.PRIMARY, StorageResult.Key.SQL_UPDATE, (double) IOPS));
        return progress + updateProgress;
    }

    /**
     * Deletes every inserted row in insertion order, with the same per-call timing, progress steps
     * and IOPS formula as the update phase.
     */
    private int executeDelete(int progress) {
        long start, finish;
		getMyContext().changeTaskText(getMyContext().getString(R.string.TaskSQLiteDelete));
        myresults.clear();
        start = System.currentTimeMillis();
        double newDuration;
        int count = 0;
        int step = 1;
        int deleteProgress = 0;
        int i;
        for (i = 0; i < ids.size(); i++) {
            count++;
            long startTime = System.currentTimeMillis();
            db.deleteRecordWithID(ids.get(i));
            newDuration = System.currentTimeMillis() - startTime;
            myresults.add(newDuration);

            if (count == nRecords) {
                count = 0;
                deleteProgress = progressMaxValue * step / (nLoops * TEST_NUMBER);
                getMyContext().showProgress(progress + deleteProgress);
                step++;
            }
        }

        finish = System.currentTimeMillis();

        double result = Utils.getAVGResult(myresults, true);
        getMyContext().results.add(new StorageResult(StorageResult.Type.SECONDARY, StorageResult.Key.SQL_DELETE, result));

        if (finish == start) {//to avoid zero-division
            finish++;
        }
        // Bumping finish by one when start equals finish keeps the divisor non-zero.
        final int IOPS = (int) (ids.size() / ((float) (finish - start) / 1000));
        log.debug("DATABASE_DELETE IOPS: " + IOPS + " " + (finish - start) + " " + ids.size());
        getMyContext().results.add(new StorageResult(StorageResult.Type.PRIMARY, StorageResult.Key.SQL_DELETE, (double) IOPS));
        return progress + deleteProgress;
    }

    /**
     * Called after executeTask, and only signals the context that the workload is done.
     */
    @Override
    protected void triggerNextTaskExecution() {
        getMyContext().workloadFinished();
    }

    /**
     * Returns the integers 0 to i-1 in random order. For i = 0 it returns an empty list.
     */
    private ArrayList<Integer> generateUniqueRandomNumbers(int i) {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        for(int s = 0; s < i; s++) {
            idList.add(new Integer(s));
        }
        Collections.shuffle(idList);
        return idList;
    }
}
