/*
 * Pure-Java write benchmark that runs on a worker thread. Each of repeatsNo passes writes a file
 * of fileSizeKB in blockSizeKB blocks, either in order or in shuffled block order, forcing every
 * block to storage. Each pass times its write loop, converts the elapsed time into KB per second,
 * deletes the file and appends the rate to myresults. Progress goes to the activity's showProgress
 * while blocks are written. After executeTask returns, the base class posts
 * triggerNextTaskExecution, which averages the trimmed results and hands control back through
 * triggerNextTask.
 */
package com.nornetec.hasapiko.storagetest;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class WriterTask extends TaskThread {

	String path;
	int blockSizeKB;
	int fileSizeKB;
	boolean random;

    int currentTurn = 0;
	ArrayList<Double> myresults;
	private static final Logger log = LoggerFactory.getLogger(WriterTask.class);
	
	private WriterTask(Context c){
		super(c);
	}
	
	public WriterTask(String path, int blockSizeKB, int fileSizeKB, boolean random, Context c) {
		super(c);
		this.path = path;
		this.blockSizeKB = blockSizeKB;
		this.fileSizeKB = fileSizeKB;
        this.random = random;
		myresults = new ArrayList<Double>();
		
		if (random) {
			// changeTaskText posts to the UI thread, so the constructor can run on any thread.
			myContext.changeTaskText("Write Random to File");

		}
		else myContext.changeTaskText("Write Sequential to File");
	}
	

	@Override
	protected void executeTask() {
		// A pass that hits an IOException adds nothing to myresults, so the average then covers
		// fewer samples.
		for (int i = 0; i<myContext.repeatsNo; i++) {
			if (random) writeRandom();
			else writeSequential();

            currentTurn = i;
        }
	}
	
	private void writeSequential() {

		// Here a KB is 1000 bytes: a 4 KB block is a 4000-byte buffer of random data, and the file
		// length uses the same factor.
		byte[] array = new byte[blockSizeKB * 1000];
		RandomAccessFile theFile = null;
		Random r = new Random();
		r.nextBytes(array);
		ByteBuffer tstBuff = ByteBuffer.wrap(array);

		try {
			
			log.debug("Writing to: " + path);
			theFile = new RandomAccessFile(path, "rw");
			// Preallocates the full length before timing starts.
			theFile.setLength(fileSizeKB*1000);

			FileChannel channel = theFile.getChannel();
			int numberOfBlocks = fileSizeKB / blockSizeKB;
			int integerPart = fileSizeKB / blockSizeKB;
			int subBlocks = 0;


			tstBuff.rewind();
			long beforeWrite = System.currentTimeMillis();		

			for (int i = 0; i< numberOfBlocks;i++) {
                while (tstBuff.hasRemaining()) {
                    // A channel write may be partial, so it loops until the buffer is drained.
                    // force(true) then flushes data and metadata, so the measured time includes
                    // the device write.
                    channel.write(tstBuff);

                }
                channel.force(true);
                // Writing consumes the buffer, so a fresh wrap resets its position for the next
                // block.
                tstBuff = ByteBuffer.wrap(array);

                // Percent of blocks done: block 5 of 10 gives 5*100/10 = 50. Block 0 gives 0,
                // which is skipped.
                subBlocks = (i * 100) / (integerPart);
                if (subBlocks != 0)
                    myContext.showProgress(subBlocks);
            }

			channel.close();
			long afterWrite = System.currentTimeMillis();
			// Milliseconds become seconds. For example, 100 blocks of 4 KB in 500 ms is 400 / 0.5
			// = 800 KB/s.
			double writeTime = ((double)(afterWrite - beforeWrite))/1000.0;	
			double writeKBperS = ((double)(numberOfBlocks*blockSizeKB))/writeTime;
			log.debug("Write Sequential KB / S: " + writeKBperS);
			//Cleaning the file
			File f = new File(path);
			// Deleted before the next pass, so every pass starts by creating a fresh file.
			f.delete();
			
			
			myresults.add(writeKBperS);
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (theFile != null) {
				try {
					theFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		
		
	}

	private void writeRandom() {

		byte[] array = new byte[blockSizeKB * 1000];
		Random r = new Random();
		r.nextBytes(array);
		ByteBuffer tstBuff = ByteBuffer.wrap(array);

		
		List<Integer> blockNumbers = Utils.generateRandomBlockNumbers(fileSizeKB, blockSizeKB);
		RandomAccessFile theFile = null;
		
		try {
			log.debug("Writing to: " + path);
			theFile = new RandomAccessFile(path, "rw");
			theFile.setLength(fileSizeKB*1000);

			FileChannel channel = theFile.getChannel();
			int numberOfBlocks = fileSizeKB / blockSizeKB;


            tstBuff.rewind();

			int subBlocks = 0;

			long beforeWrite = System.currentTimeMillis();
			//time spent re-wrapping the buffer is excluded from the measurement
			long skipTime=0;
			for (int i : blockNumbers) {
                // Byte offset = block index × block bytes; block 3 with 4 KB blocks is offset
                // 12000.
                channel.position(i * blockSizeKB * 1000);

                while (tstBuff.hasRemaining()) {
                    channel.write(tstBuff);

                }
                channel.force(true);
                long time1 = System.currentTimeMillis();
                tstBuff = ByteBuffer.wrap(array);
                skipTime+=System.currentTimeMillis()-time1;

                // Block numbers are unique, so indexOf gives how many blocks were written before
                // this one; the 3rd of 10 blocks gives 2*100/10 = 20.
                subBlocks = (blockNumbers.indexOf(i) * 100) / (numberOfBlocks);
                if (subBlocks != 0)
                    myContext.showProgress(subBlocks);
            }
			channel.close();
			long afterWrite = System.currentTimeMillis();
			double writeTime = ((double)(afterWrite - beforeWrite-skipTime))/1000.0;
			// Same rate formula as the sequential pass, but with the re-wrap time removed from the
			// elapsed time.
			double writeKBperS = ((double)(blockNumbers.size()*blockSizeKB))/writeTime;
			log.debug("Write Random KB / S: " + writeKBperS);
			//Cleaning the file
			File f = new File(path);
			f.delete();
			
			myresults.add(writeKBperS);
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (theFile != null) {
				try {
					theFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}

	@Override
	protected void triggerNextTaskExecution() {
        // Sorts and trims myresults, then divides the average by 1024; the result is only logged
        // before control returns to the workload.
        double avg = Utils.getAVGResult(myresults, true);
        avg = avg / 1024;

        if (!random) log.debug("SEQUENTIAL WRITE AVG KB / S: " + avg);
        else log.debug("RANDOM WRITE AVG KB / S: " + avg);

		myContext.triggerNextTask();
	}
	
	private void clearAppCache() {
		// Deletes the activity's cache directory and everything under it, when it exists and is a
		// directory.
		File cacheDir = myContext.getCacheDir();
	    if(cacheDir != null && cacheDir.isDirectory()){
	        deleteDir(cacheDir);
	    }
	}

	private static boolean deleteDir(File dir) {
	    // Recurses depth-first so each directory is empty before its own delete. It returns false
	    // at the first child that fails, leaving the rest in place; a plain file goes straight to
	    // delete.
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
        log.debug("Deleting file from cache!");
	    return dir.delete();
	}
}
