/*
 * Turns an XML task list into TaskInfo objects and then into runnable TaskThread objects.
 * parseTaskSettings drives an XmlPullParser through parseXML. Unless told not to, it overwrites
 * file sizes, block sizes and the partition with values from the default SharedPreferences, and it
 * then sorts the result. getNextTask is called with an index into that sorted list and maps the
 * chosen entry's mode, storage type or partition, and name to a file path and one of four task
 * classes. The two public methods share no state; the returned list is the only link between them.
 */
package com.nornetec.hasapiko.storagetest.settings.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nornetec.hasapiko.R;
import com.nornetec.hasapiko.storagetest.PartitionFinderUtils;
import com.nornetec.hasapiko.storagetest.ReaderTask;
import com.nornetec.hasapiko.storagetest.TaskThread;
import com.nornetec.hasapiko.storagetest.WriterTask;
import com.nornetec.hasapiko.storagetest.WriterTaskNative;
import com.nornetec.hasapiko.storagetest.database.utils.DatabaseIOTask;
import com.nornetec.hasapiko.storagetest.exceptions.EmulatedExternalStorageNotFoundException;
import com.nornetec.hasapiko.storagetest.exceptions.ExternalStorageNotReadableException;
import com.nornetec.hasapiko.storagetest.exceptions.ExternalStorageNotWritableException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SettingsUtils {
	
	/**
	 * Returns an empty list when the XML cannot be read or parsed, because both parser exceptions
	 * are caught and only printed, leaving taskList as the list created below. With empty set to
	 * true the XML values are kept and no size, block or partition preference is read.
	 */
	public static ArrayList<TaskInfo> parseTaskSettings(InputStream settingsFile, boolean empty, Context appContext) {
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		ArrayList<TaskInfo> taskList = new ArrayList<TaskInfo>();
		Log.d("DBG", "Parsing Settings!");
		
		try {			
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser parser = factory.newPullParser();
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        // A null encoding lets the parser detect the encoding from the stream itself.
	        parser.setInput(settingsFile, null);
	        taskList = parseXML(parser);
	        
	        if(!empty)
	        {
	        	// Each task gets at most one file-size override, chosen by matching its name
	        	// against the read or write task-name resources; any other name keeps the size
	        	// from the XML.
	        	for(TaskInfo ti : taskList)
		        {
		        	if(ti.getTaskName().equals(appContext.getResources().getString(R.string.task_name_read)))
		    	{

		        	// Preferences hold sizes as strings. An empty file size falls back to the
		        	// default. Any other non-numeric value makes parseInt throw
		        	// NumberFormatException, which the catch blocks below do not handle.
		        	String readFileSize = preferences.getString(appContext.getResources().getString(R.string.setting_name_read_file_size), appContext.getResources().getString(R.string.default_file_size_read));
		        	if(readFileSize.isEmpty())
		        		readFileSize = appContext.getResources().getString(R.string.default_file_size_read);
		        	ti.setFileSizeKB(Integer.parseInt(readFileSize));
		    	}
		    		else if(ti.getTaskName().equals(appContext.getResources().getString(R.string.task_name_write)))
		    	{

		    		String writeFileSize = preferences.getString(appContext.getResources().getString(R.string.setting_name_write_file_size), appContext.getResources().getString(R.string.default_file_size_write));
		    		if(writeFileSize.isEmpty())
		    			writeFileSize = appContext.getResources().getString(R.string.default_file_size_write);
		    		ti.setFileSizeKB(Integer.parseInt(writeFileSize));
		    	}

		    		// This check is separate from the name check above, so every task, whatever
		    		// its name, gets a block size from the preference for its mode; a mode
		    		// matching neither resource keeps the XML block size.
		    		if(ti.getTaskMode().equals(appContext.getResources().getString(R.string.task_mode_sequential)))
		    	{
		    		ti.setBlockSizeKB(Integer.parseInt(preferences.getString(appContext.getResources().getString(R.string.setting_name_buffer_size_sequential), appContext.getResources().getString(R.string.default_buffer_size_sequential))));
		    	}
		    	else if(ti.getTaskMode().equals(appContext.getResources().getString(R.string.task_mode_random)))
		    	{
		    		ti.setBlockSizeKB(Integer.parseInt(preferences.getString(appContext.getResources().getString(R.string.setting_name_buffer_size_random), appContext.getResources().getString(R.string.default_buffer_size_random))));
		    	}
		    	
		    		
		    		// An empty string means no partition was chosen, and then no task gets one.
		    		String partition = preferences.getString(appContext.getResources().getString(R.string.setting_name_partition), "");
		    	
		    		Log.d("DBG", "Task Storage Type: " + ti.getStorageType());
		    		// The partition goes only to tasks whose StorageType element was missing or
		    		// empty, so tasks with a named storage type keep it.
		    		if(!partition.equals("") && (ti.getStorageType() == null || ti.getStorageType().equals("")))
		    		{
		    			ti.setPartition(partition);
		    		}
		    		
		        }
	        	
	        }
	        
	        // Sorting uses TaskInfo's natural ordering, so indices later passed to getNextTask
	        // refer to this sorted order.
	        Collections.sort(taskList);
	        
	        Log.d("DBG", "Number of tasks parsed: "+taskList.size());
	        if(taskList.size() > 0)
	        	Log.d("DBG", "First task no: "+ taskList.get(0).getTaskNumber());
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return taskList;
	}
	
	
	/**
	 * Walks pull-parser events from START_DOCUMENT to END_DOCUMENT, building one TaskInfo per Task
	 * element from the text of its child elements.
	 */
	private static ArrayList<TaskInfo> parseXML(XmlPullParser parser) throws XmlPullParserException,IOException
	{
		ArrayList<TaskInfo> tasks = null;
		// Right after setInput the event is START_DOCUMENT, which is what creates the list on the
		// first pass.
		int eventType = parser.getEventType();
		TaskInfo currentTaskInfo = null;
		String name = null;
		
	  while (eventType != XmlPullParser.END_DOCUMENT){      
        switch (eventType){
        	case XmlPullParser.START_DOCUMENT:
                tasks = new ArrayList<TaskInfo>();
                break;
        	case XmlPullParser.START_TAG:
                name = parser.getName();
                
                if (name.equals("Task")){
                	currentTaskInfo = new TaskInfo();
                	// The task number comes from the first attribute of the Task tag, whatever
                	// that attribute is called; non-numeric text throws NumberFormatException.
                	currentTaskInfo.setTaskNumber(Integer.parseInt(parser.getAttributeValue(0)));
                } else if (currentTaskInfo != null){
                    if (name.equals("TaskName")){
                    	// nextText consumes the element's text and leaves the parser on its end
                    	// tag, so the next() at the bottom of the loop moves past it.
                    	currentTaskInfo.setTaskName(parser.nextText());
                    } else if (name.equals("TaskMode")){
                    	currentTaskInfo.setTaskMode(parser.nextText());
                    } else if (name.equals("FileName")){
                    	currentTaskInfo.setFileName(parser.nextText());
                    } else if (name.equals("StorageType")){
                    	currentTaskInfo.setStorageType(parser.nextText());
                    } else if (name.equals("BlockSizeKB")) {
                    	currentTaskInfo.setBlockSizeKB(Integer.parseInt(parser.nextText()));
                    } else if(name.equals("FileSizeKB")) {
                    	currentTaskInfo.setFileSizeKB(Integer.parseInt(parser.nextText()));
                    } else if(name.equals("CopyFromAssets")) {
                    	// Only the exact text true sets the flag; any other text leaves the
                    	// TaskInfo's default unchanged.
                    	if(parser.nextText().equals("true"))
                    		currentTaskInfo.copyFromAssets = true;
                    } else if(name.equals("NumberOfRecords")) {
                    	currentTaskInfo.setNoRecords(Integer.parseInt(parser.nextText()));
                    } else if(name.equals("NumberOfLoops")) {
                    	currentTaskInfo.setNoLoops(Integer.parseInt(parser.nextText()));
                    } 
                } 
                break;
        	case XmlPullParser.END_TAG:
                name = parser.getName();
                // The closing tag is matched case-insensitively, unlike the opening tag.
                if (name.equalsIgnoreCase("Task") && currentTaskInfo != null){
                	Log.d("DBG", "Adding to tasks list: " +currentTaskInfo.getTaskName()+ " "+ currentTaskInfo.getStorageType());
                	// Tasks are inserted at their own number, which must not exceed the current
                	// list size. Numbered 0, 1, 2 in order, they land at those indices. A first
                	// task numbered 1 makes add throw IndexOutOfBoundsException, and a repeated
                	// number is inserted ahead of the earlier entry.
                	tasks.add(currentTaskInfo.getTaskNumber(), currentTaskInfo);
                } 
        }
        eventType = parser.next();
	  }
	
	
	  return tasks;
	}
	
	/**
	 * Builds the TaskThread for the entry at index task_no, or returns null when its mode, storage
	 * type or name is not one of the handled strings. When chosenPartition is true the task's
	 * stored partition is ignored and the storage type alone decides the path.
	 */
	public static TaskThread getNextTask(ArrayList<TaskInfo> taskList, int task_no, Context appContext, boolean chosenPartition) throws EmulatedExternalStorageNotFoundException, ExternalStorageNotReadableException, ExternalStorageNotWritableException
	{
		TaskInfo currentTask = taskList.get(task_no);
		String filePath = "";
		boolean isRandom = false;
		boolean isInternal = false;
		TaskThread task = null;
		
		PartitionFinderUtils mstorage = new PartitionFinderUtils(appContext);
		
		
		
		// Modes are compared with literal strings here, not with the resources used while parsing.
		if(currentTask.getTaskMode().equals("Random"))
			isRandom = true;
		else if(currentTask.getTaskMode().equals("Sequential"))
			isRandom = false;
		else
			return task;
		
		// ReadDatabase tasks skip path selection entirely: filePath stays empty and isInternal is
		// set true.
		if(!currentTask.getTaskName().equals("ReadDatabase"))
		{
		
		if(chosenPartition || currentTask.getPartition() == null || currentTask.getPartition().isEmpty())
		{
		
			// Each storage type picks a base directory from PartitionFinderUtils and appends a
			// slash and the file name. Within this branch only internal_storage marks the task
			// internal.
			if(currentTask.getStorageType().equals("internal_storage"))
			{
				filePath = mstorage.getInternalStoragePath() + "/" + currentTask.getFileName();
				isInternal = true;
			}
			else if(currentTask.getStorageType().equals("external_emulated_storage"))
			{
				filePath = mstorage.getExternalStoragePath(true) + "/" + currentTask.getFileName();
			}
			else if(currentTask.getStorageType().equals("external_physical_storage"))
			{
				filePath = mstorage.getExternalStoragePath(false) + "/" + currentTask.getFileName();
			
			}
			else if(currentTask.getStorageType().equals("external_storage"))
			{
				filePath = mstorage.getExternalStoragePath() + "/" + currentTask.getFileName();
			
			}
			else
				return null;
			
		}
		else
		{
	    	
			// With a partition set, the path is the partition directory, a slash and the file
			// name.
			filePath = currentTask.getPartition() + "/" + currentTask.getFileName();
			// a partition is only assigned to tasks without a storage type
			if(currentTask.getStorageType() == null || !currentTask.getStorageType().contains("external"))
				isInternal = true;
			
		}
		}
		else
			isInternal = true;
		
		
		
		Log.d("DBG", "Storage Path selected is: " + filePath +" internal: "+ isInternal);
	
		// The task class is chosen by name alone. WriterTask is the only one not told whether the
		// path is internal, and only ReaderTask gets the bare file name and the copy-from-assets
		// flag. Any other name leaves task null.
		if(currentTask.getTaskName().equals("Read"))
			task = new ReaderTask(filePath, currentTask.getFileName(),currentTask.getBlockSizeKB(), currentTask.getFileSizeKB(), isRandom, isInternal, appContext, currentTask.copyFromAssets);
		else if(currentTask.getTaskName().equals("Write"))
			task = new WriterTask(filePath, currentTask.getBlockSizeKB(), currentTask.getFileSizeKB(), isRandom, appContext);
		else if(currentTask.getTaskName().equals("WriteNative"))
			task = new WriterTaskNative(filePath, currentTask.getBlockSizeKB(), currentTask.getFileSizeKB(), isRandom, isInternal, appContext);
		else if(currentTask.getTaskName().equals("ReadDatabase"))
			task = new DatabaseIOTask(appContext, currentTask.getNoRecords(), currentTask.getNoLoops());

		
		
		return task;
	}
	
}
