package com.nornetec.hasapiko.storagetest;

import android.content.Context;

import com.nornetec.hasapiko.R;
import com.nornetec.hasapiko.storagetest.model.StorageResult;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one native write benchmark (random or sequential, internal or external) repeatsNo times,
 * keeping each turn's value and reporting the average when the task ends.
 */
public class WriterTaskNative extends TaskThread {
	
private final static Logger log = LoggerFactory.getLogger(WriterTaskNative.class);
	
	/**
	 * This field is the  sequence of the current turn
	 */
	int currentTurn = 0;
	/**
	 * This field is the ODirect access availability in a certain storage path
	 */
	boolean odirect = true;
	/**
	 * This field stores the path where to perform operations
	 */
	String path;
	/**
	 * This field represents the block size in kB to be used during IOster
	 */
	int blockSizeKB;
	/**
	 * This field indicates the file size in kB for IOster
	 */
	int fileSizeKB;
	/**
	 * This field indicates is random access has to be used.
	 */
	boolean random;
	/**
	 * This field indicates if the test is performed internally or externally
	 */
	boolean internal;
	/**
	 * This field stores the text for the current test
	 */
	String taskText;
	/**
	 * This field is used to store the results obtained
	 */
	volatile ArrayList<Double> myresults;
	
	
	public WriterTaskNative(String path, int blockSizeKB, int fileSizeKB,
			boolean random, boolean internal, Context context) {
		  // The constructor already updates the shared context's progress message and task text,
		  // so building the task changes what the screen shows before executeTask runs.
		  super(context);
		  this.path = path;
		  this.blockSizeKB = blockSizeKB;
		  this.fileSizeKB = fileSizeKB;
		  this.random = random;
		  this.myresults = new ArrayList<Double>();
		  this.internal = internal;
		  this.odirect = true;
		  
		if(this.random){
		  	if(this.internal){
		  		this.myContext.updateProgressIndicator(this.myContext.getResources().getString(R.string.progress_write_internal_msg));
		  		this.taskText = this.myContext.getResources().getString(R.string.TaskWriteRandomInternal);
		  		this.myContext.changeTaskText(this.taskText);
		  	}else{
		  		this.myContext.updateProgressIndicator(this.myContext.getResources().getString(R.string.progress_write_external_msg));
		  		this.taskText = this.myContext.getResources().getString(R.string.TaskWriteRandomExternal);
		  		this.myContext.changeTaskText(this.taskText);
		  	}
		  }else{
			  if(this.internal){
				  this.myContext.updateProgressIndicator(this.myContext.getResources().getString(R.string.progress_write_internal_msg));
				  this.taskText = this.myContext.getResources().getString(R.string.TaskWriteSequentialInternal);
				  this.myContext.changeTaskText(this.taskText);
		  	}else{
		  		this.myContext.updateProgressIndicator(this.myContext.getResources().getString(R.string.progress_write_external_msg));
		  		this.taskText = this.myContext.getResources().getString(R.string.TaskWriteSequentialExternal);
		  		this.myContext.changeTaskText(this.taskText);
		  	}
		  }	
	}
	
	private WriterTaskNative(Context context) {
		super(context);
	}

	@Override
	protected void executeTask() {
		double result;
		// Only external storage is checked for direct access; internal runs always keep odirect
		// true.
		if(!this.internal){
			int value = this.myContext.checkODirectAvailableOnExternalStorage(this.path,this.blockSizeKB,this.fileSizeKB);
			// A negative check result skips every write. myresults stays empty, and
			// triggerNextTaskExecution then reports an average of 0 for this task.
			if(value < 0){
				this.odirect = false;
				log.debug("Direct Access not available for External Storage");
				// The availability flag is static on StorageWorkload, so it is visible to other
				// tasks once set here.
				StorageWorkload.oDirectAccessSDCard = false;
				return;
			}else{
				StorageWorkload.oDirectAccessSDCard = true;
			}
		}
		
		// Seconds since the workload began; used only for the log line.
		long beginSeconds = (System.currentTimeMillis() - StorageWorkload.beginningOfWorkloadMs)/1000;
		
		log.debug("Second - Write random: "+this.random+" : "+beginSeconds);	
	
			//perform the computation a repeatsNo number of times
			for(int i=0; i< this.myContext.repeatsNo; i++){
				// Both counters are set before the write, so results from this turn carry turn i.
				this.myContext.currentRepeatNo = i;
				this.currentTurn = i;				
				
				if(this.random){					
					//write random
					result = this.writeRandom();
					//check for error
					if(result < 0){
						// A negative result ends the remaining turns. writeRandom and
						// writeSequential have already added that negative value to results and
						// myresults.
						break;
					}
				}else{	
					//write sequential					
					result = this.writeSequential();
					//check for error
					if(result < 0){
						break;
					}
				}
			}

	}
	
	/**
	 * This method is used to perform write sequential operations through Native Layer
	 */
	private double writeSequential(){
		log.debug("Path passed: " + this.path);
		// The per-turn value is logged as KB/s and stored unscaled.
		double result = this.myContext.sequentialWriteFile(this.path,this.blockSizeKB,this.fileSizeKB);
		//update result in the Context of the Workload
		if(this.internal){
			log.debug("SEQUENTIAL WRITE NATIVE INTERNAL KB / S: "+result);
			this.myContext.results.add(new StorageResult(StorageResult.Type.SECONDARY, StorageResult.Key.SEQ_WRITE_INT, result, this.currentTurn));
		}else{
			log.debug("SEQUENTIAL WRITE NATIVE EXTERNAL KB / S: "+result);
			this.myContext.results.add(new StorageResult(StorageResult.Type.SECONDARY, StorageResult.Key.SEQ_WRITE_EXT, result, this.currentTurn));
		}
		//save result in the current task
		this.myresults.add(result);		
		return result;
	}
	
	/**
	 * This method is used to perform write random operations through Native Layer
	 */
	private double writeRandom(){
		 //first thing is to generate the random block numbers
	     ArrayList<Integer> intsArray = Utils.generateRandomBlockNumbers(this.fileSizeKB, this.blockSizeKB);
	     //convert to primitive array to pass through JNI
	     int[] listInt = Utils.convertIntegers(intsArray);
		// A new block list is built on every call and passed to the native layer as a plain int
		// array.
		log.debug("Path passed: " + this.path);
		double result = this.myContext.randomWriteFile(this.path,this.blockSizeKB,this.fileSizeKB, listInt);
		//update result for the Context of the Workload
		if(this.internal){
			log.debug("RANDOM WRITE NATIVE INTERNAL KB / S: "+result);
			this.myContext.results.add(new StorageResult(StorageResult.Type.SECONDARY, StorageResult.Key.RND_WRITE_INT, result, this.currentTurn));
		}else{
			log.debug("RANDOM WRITE NATIVE EXTERNAL KB / S: "+result);
			this.myContext.results.add(new StorageResult(StorageResult.Type.SECONDARY, StorageResult.Key.RND_WRITE_EXT, result, this.currentTurn));
		}
		//save result in the current task
		this.myresults.add(result);		
		return result;
	}

	@Override
	protected void triggerNextTaskExecution() {
		double avg = 0;
		if(this.odirect){
			// The average is divided by 1024, so an average of 51200 is reported as 50.
			avg = Utils.getAVGResult(this.myresults, true)/1024;
		}
		// A PRIMARY result is always added, with no turn number, even when odirect is false and
		// avg is 0.
		if(this.random){
			//indicate the average result
			if(this.internal){
				log.debug("RANDOM WRITE NATIVE INTERNAL AVG KB / S: " + avg);
				this.myContext.results.add(new StorageResult(StorageResult.Type.PRIMARY, StorageResult.Key.RND_WRITE_INT, avg));					
			}else{
				log.debug("RANDOM WRITE NATIVE EXTERNAL AVG KB / S: " + avg);
				//indicate the average result
				this.myContext.results.add(new StorageResult(StorageResult.Type.PRIMARY, StorageResult.Key.RND_WRITE_EXT, avg));					
			}
		}else{
			//indicate the average result
			if(this.internal){
				log.debug("SEQUENTIAL WRITE NATIVE INTERNAL AVG KB / S: " + avg);
				this.myContext.results.add(new StorageResult(StorageResult.Type.PRIMARY, StorageResult.Key.SEQ_WRITE_INT, avg));					
			}else{
				log.debug("SEQUENTIAL WRITE NATIVE EXTERNAL AVG KB / S: " + avg);
				//indicate the average result
				this.myContext.results.add(new StorageResult(StorageResult.Type.PRIMARY, StorageResult.Key.SEQ_WRITE_EXT, avg));					
			}
		}
		//trigger the next task
		this.myContext.triggerNextTask();

	}
	

}
