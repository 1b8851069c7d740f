/*
 * Runs a read benchmark over one file, either sequentially or at random, on internal or external
 * storage, as one task in a chain driven by the context object. The constructor records the
 * settings, publishes the path to StorageWorkload.readFilePath and updates the progress and task
 * text. executeTask can initialise the file, checks odirect availability for external storage,
 * then repeats the read myContext.repeatsNo times. Each repeat adds a per-turn SECONDARY result
 * and keeps its speed in myresults. triggerNextTaskExecution then records the averaged PRIMARY
 * result and asks the context to start the next task.
 */
package com.nornetec.hasapiko.storagetest;

import android.content.Context;
import android.content.res.AssetManager;

import com.nornetec.hasapiko.R;
import com.nornetec.hasapiko.storagetest.model.StorageResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderTask extends TaskThread {
	private static final Logger log = LoggerFactory.getLogger(ReaderTask.class);

	boolean random;
	/**
	 * Values returned by each repeat's read, averaged once all repeats finish.
	 */
	volatile ArrayList<Double> myresults;
	String path;
	int chunkSizeKB, fileSizeKB;
	boolean internal, copyFromAssets;
	String fileName, taskText;
	
	int bytesPerKB=1024;

	/**
	 * Stays true unless the external-storage odirect check fails; when false, the averaged result
	 * is recorded as 0.0.
	 */
	boolean odirect = true;

	/**
	 * Index of the repeat in progress, stored with each SECONDARY result.
	 */
	int currentTurn=0;

	private ReaderTask(Context context) {
		super(context);
	}
	
	public ReaderTask (String path, String fileName, int chunkSizeKB, int fileSizeKB, boolean random, boolean internal, Context context, boolean copyFromAssets)
	{
		super(context);
		
		this.path=path;	
		this.chunkSizeKB=chunkSizeKB;
		this.fileSizeKB=fileSizeKB;
		this.random=random;
		this.copyFromAssets=copyFromAssets;
		
		myresults = new ArrayList<Double>();
		this.fileName=fileName;
		
		this.internal=internal;
		odirect=true;

		// Published through a static field, so a later ReaderTask overwrites it.
		StorageWorkload.readFilePath = this.path;
		
		//update the 'main' activity GUI
		if(random)
		{
			// The progress message depends only on internal versus external storage; random versus
			// sequential changes only the task text.
			if(internal)
			{
				myContext.updateProgressIndicator(myContext.getResources().getString(R.string.progress_read_internal_msg));

				taskText = myContext.getResources().getString(R.string.TaskReadRandomInternal);
				myContext.changeTaskText(taskText);
			}
			else
			{
				myContext.updateProgressIndicator(myContext.getResources().getString(R.string.progress_read_external_msg));

				taskText = myContext.getResources().getString(R.string.TaskReadRandomExternal);
				myContext.changeTaskText(taskText);
			}
		}
		else
		{
			if(internal) {
				myContext.updateProgressIndicator(myContext.getResources().getString(R.string.progress_read_internal_msg));

				taskText = myContext.getResources().getString(R.string.TaskReadSequentialInternal);
				myContext.changeTaskText(taskText);
			}
			else {
				myContext.updateProgressIndicator(myContext.getResources().getString(R.string.progress_read_external_msg));

				taskText = myContext.getResources().getString(R.string.TaskReadSequentialExternal);
				myContext.changeTaskText(taskText);
			}
		}
	}
	

	@Override
	protected void executeTask() {

			//initialize the file to be read
			if(copyFromAssets){
				// Asks the context to initialise the file at path with size fileSizeKB before the
				// first read.
				initializeFile();
			}

			
			//check ODIRECT availability -----------------------------
			
			if(!internal)
			{
				// A negative value means odirect reads are unavailable on external storage. The
				// flag is then cleared, the shared StorageWorkload flag is set to false and no
				// repeat runs, so triggerNextTaskExecution records 0.0. Internal storage skips the
				// check and leaves the shared flag untouched.
				int previousFlagValue = myContext.checkODirectAvailableOnExternalStorage(path, chunkSizeKB, fileSizeKB);				
				if( previousFlagValue < 0 ) 
				{
				odirect = false;
				log.debug("Direct Access not available for External Storage");
				StorageWorkload.oDirectAccessSDCard =false;
				return;
			}
				StorageWorkload.oDirectAccessSDCard=true;
			}

			//end  checking odirect flag -----------------------------
			long currentTime = System.currentTimeMillis();
			long time = (currentTime-StorageWorkload.beginningOfWorkloadMs)/1000;
			
			// A negative speed stops further repeats, though it is still added to myresults. For
			// example, with 5 repeats and a failure at i = 2, three values reach myresults.
			for ( int i = 0; i < myContext.repeatsNo; i++ ) {

				myContext.currentRepeatNo=i;
				
				currentTurn=i;
				
				double ret;
				if ( random ) {
					ret = randomRead(i);
				} else {
					ret = sequentialRead(); 
				}
				if ( ret < 0.0 ) 
					break;
			}
	}

	/**
	 * method is invoked after ReaderTask is done; 
	 * it triggers a new Task from the list
	 */
	@Override
	protected void triggerNextTaskExecution() {
		// called after ReaderTask is done
		double ret = 0.0;

		// Averages myresults with the utility's true option and divides by 1024. The key follows
		// random and internal: random external becomes RND_READ_EXT.
		if(odirect)
			ret = Utils.getAVGResult(myresults, true)/1024;

		if (!random) 
		{
			if(internal)
			{
				log.debug("SEQUENTIAL READ INTERNAL AVG KB / S: " + ret);							
				myContext.results.add(new StorageResult(StorageResult.Type.PRIMARY, StorageResult.Key.SEQ_READ_INT, ret));
			}
			else
			{
				log.debug("SEQUENTIAL READ EXTERNAL AVG KB / S: " + ret);
				myContext.results.add(new StorageResult(StorageResult.Type.PRIMARY, StorageResult.Key.SEQ_READ_EXT, ret));
			}
		}
		else
		{
			if(internal)
			{
				log.debug("RANDOM READ INTERNAL AVG KB / S: " + ret);				
				myContext.results.add(new StorageResult(StorageResult.Type.PRIMARY, StorageResult.Key.RND_READ_INT, ret));
			}
			else
			{
				log.debug("RANDOM READ EXTERNAL AVG KB / S: " + ret);
				myContext.results.add(new StorageResult(StorageResult.Type.PRIMARY, StorageResult.Key.RND_READ_EXT, ret));
			}
		}
		// Runs only after the PRIMARY result is added, so the next task starts with this one's
		// summary already stored.
		myContext.triggerNextTask();
	}
	
	private void copyFromAssets()
	{
		log.debug("Copying file from Assets to " + path);
		// copy the file to memcard
		AssetManager assetManager = myContext.getAssets();

		try {

			InputStream in = assetManager.open(fileName);
    	    File outFile = new File(path);
    	    OutputStream out = new FileOutputStream(outFile);
    	
    	   
    	    byte[] b = new byte[bytesPerKB];
    	    int read;
    	    while ((read = in.read(b)) != -1) {
    	        out.write(b, 0, read);
    	    }
    	    in.close();
    	    out.flush();
    	    out.close();
		} catch (IOException e) {
			log.error("Error while copying from assets", e);
		}
		log.debug("Copy finished. " + path);
	}
	
	private double sequentialRead() 
	{

		log.debug("Path passed: " + path);
		// The context performs the read and returns a speed. That speed is added as a SECONDARY
		// entry tagged with currentTurn and is also kept in myresults for the average.
		double ret = myContext.sequentialReadFile(path, chunkSizeKB, fileSizeKB);
		if (internal) {
			log.debug("SEQUENTIAL READ INTERNAL KB / S: " + ret);
			myContext.results.add(new StorageResult(StorageResult.Type.SECONDARY, StorageResult.Key.SEQ_READ_INT, ret, currentTurn));
		} else {
			log.debug("SEQUENTIAL READ EXTERNAL KB / S: " + ret);
			myContext.results.add(new StorageResult(StorageResult.Type.SECONDARY, StorageResult.Key.SEQ_READ_EXT, ret, currentTurn));
		}
		myresults.add(ret);
		return ret;
	}

	private double randomRead(int repeatNo) 
	{
		// A new random block order is drawn for every repeat from the file and chunk sizes, then
		// converted to an int array for the context's random read.
		ArrayList<Integer> read_order = Utils.generateRandomBlockNumbers(fileSizeKB,chunkSizeKB);
		
		int[] myArrayRead = Utils.convertIntegers(read_order);		
		
		log.debug("Path passed: " + path);
		double ret = myContext.randomReadFile(path, chunkSizeKB, fileSizeKB, myArrayRead);
		if (internal) {
			log.debug("RANDOM READ INTERNAL KB / S: " + ret);
			myContext.results.add(new StorageResult(StorageResult.Type.SECONDARY, StorageResult.Key.RND_READ_INT, ret, currentTurn));
		} else {
			log.debug("RANDOM READ EXTERNAL KB / S: " + ret);
			myContext.results.add(new StorageResult(StorageResult.Type.SECONDARY, StorageResult.Key.RND_READ_EXT, ret, currentTurn));
		}
		myresults.add(ret);
		return ret;		
	}
	
	private int initializeFile(){
		log.debug("Initializing file in: " + path + " " + fileSizeKB);
		// Returns the context's status code for the initialisation.
		int rev = myContext.initFile(path, fileSizeKB);
		return rev;
	}
	
}
