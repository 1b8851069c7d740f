package com.nornetec.hasapiko.storagetest.settings.parser;

/**
 * One task of the storage workload's task list, as read from the task settings XML. Tasks sort by
 * their number.
 */
public class TaskInfo implements Comparable<TaskInfo> {
	private int taskNumber;
	private String taskName;
	private String taskMode;
	private String fileName;
	private String storageType;
	private String partition;
	private int blockSizeKB;
	private int fileSizeKB;
	private int noRecords;
	private int noLoops;
	public boolean copyFromAssets;

	public int getTaskNumber() { return taskNumber; }
	public void setTaskNumber(int taskNumber) { this.taskNumber = taskNumber; }
	public String getTaskName() { return taskName; }
	public void setTaskName(String taskName) { this.taskName = taskName; }
	public String getTaskMode() { return taskMode; }
	public void setTaskMode(String taskMode) { this.taskMode = taskMode; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getStorageType() { return storageType; }
	public void setStorageType(String storageType) { this.storageType = storageType; }
	public String getPartition() { return partition; }
	public void setPartition(String partition) { this.partition = partition; }
	public int getBlockSizeKB() { return blockSizeKB; }
	public void setBlockSizeKB(int blockSizeKB) { this.blockSizeKB = blockSizeKB; }
	public int getFileSizeKB() { return fileSizeKB; }
	public void setFileSizeKB(int fileSizeKB) { this.fileSizeKB = fileSizeKB; }
	public int getNoRecords() { return noRecords; }
	public void setNoRecords(int noRecords) { this.noRecords = noRecords; }
	public int getNoLoops() { return noLoops; }
	public void setNoLoops(int noLoops) { this.noLoops = noLoops; }

	@Override
	public int compareTo(TaskInfo other) {
		return Integer.compare(taskNumber, other.taskNumber);
	}
}
