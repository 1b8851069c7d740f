/*
 * Defines the fixed sequence of workload steps and builds each step with its files. The Type
 * enum's declaration order is the run order. getNextTask finds the finished task's position
 * through typeFromTask and returns the next type whose inTest flag is set, built by
 * newTaskFromType, or null when the list runs out. Several steps are linked only by shared paths
 * under the app's external files directory: the compress steps take text files from its "Save"
 * folder, and encrypt and decrypt work on the PDF named by the same string resource that SavePDF
 * writes.
 */
package com.nornetec.haka.textediting.tasks;

import android.content.Context;

import com.nornetec.haka.textediting.R;
import com.nornetec.haka.textediting.TextEditingWorkload;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class TaskManager {

	public static final String FILE_NAME_SAVEAS = "TextEditing";
	public static final String FILE_NAME_SAVEAUTOONE = "TextEditingAutoOne";
	private static final String CRYPT_PASSWORD = "password";

	/**
	 * Holds all Type values in declaration order, so an index here is a position in the run order.
	 */
	static final List<Type> sTypes;

	static {
		sTypes = Arrays.asList(Type.values());
	}

	public static TaskBase getNextTask(Context context, TaskBase previousTask, TextEditingWorkload textEditingWorkload) {
		if (previousTask == null) {
			// The first type is returned without checking its inTest flag.
			return newTaskFromType(context, sTypes.get(0), textEditingWorkload);
		} else {
			// Find the line that should be executed
			int indexOfFinishedTask = sTypes.indexOf(typeFromTask(previousTask));
			// Go throw the list until the end (last measurement) is reached
			while (indexOfFinishedTask < (sTypes.size() - 1)) {
				Type nextType = sTypes.get(++indexOfFinishedTask);
				// Create the task if it should be included in measurement
				if (nextType.inTest) {
					return newTaskFromType(context, nextType, textEditingWorkload);
				}
			}
		}
		return null;
	}

	private static TaskBase newTaskFromType(Context context, Type type, TextEditingWorkload textEditingWorkload) {
		File targetDirectory = context.getExternalFilesDir(null);
		switch (type) {
		case DECOMPRESS_FIRST:
			// Both decompress steps share the zip_out_ directory and differ by archive and suffix;
			// typeFromTask uses the suffix to tell them apart.
			File tempDir = new File(targetDirectory, "zip_out_");
			return new Decompress(textEditingWorkload, "source_document.zip", tempDir, "_first");
		case COPY:
			return new Copy(textEditingWorkload);
		case DECOMPRESS_SECOND:
			tempDir = new File(targetDirectory, "zip_out_");
			return new Decompress(textEditingWorkload, "destination_document.zip", tempDir, "_second");
		case PASTE:
			return new Paste(textEditingWorkload);
		case SAVE_AS:
			return new SaveAs(textEditingWorkload);
		case COMPRESS_AS:
			targetDirectory = new File(targetDirectory, "Save");
			// Zips the SaveAs text file from the Save folder with the first four image locations,
			// under the _as suffix.
			File targetFile = new File(targetDirectory, FILE_NAME_SAVEAS + ".zip");
			String resultName = "_as";
			File[] sourceFiles = new File[5];
			sourceFiles[0] = new File(targetDirectory, FILE_NAME_SAVEAS + ".txt");
			sourceFiles[1] = textEditingWorkload.mImageLocations[0];
			sourceFiles[2] = textEditingWorkload.mImageLocations[1];
			sourceFiles[3] = textEditingWorkload.mImageLocations[2];
			sourceFiles[4] = textEditingWorkload.mImageLocations[3];
			return new Compress(textEditingWorkload, sourceFiles, targetFile, resultName);
		case CUT_AND_PASTE:
			return new CutAndPaste(textEditingWorkload);
		case ADD_IMAGE:
			return new AddImage(textEditingWorkload);
		case SAVE_AUTO_ONE:
			return new SaveAutoOne(textEditingWorkload);
		case COMPRESS_AUTO_ONE:
			targetDirectory = new File(targetDirectory, "Save");
			targetFile = new File(targetDirectory, FILE_NAME_SAVEAUTOONE + ".zip");
			resultName = "_auto_one";
			// Same as COMPRESS_AS, but for the auto-save text file with all five image locations.
			sourceFiles = new File[6];
			sourceFiles[0] = new File(targetDirectory, FILE_NAME_SAVEAUTOONE + ".txt");
			sourceFiles[1] = textEditingWorkload.mImageLocations[0];
			sourceFiles[2] = textEditingWorkload.mImageLocations[1];
			sourceFiles[3] = textEditingWorkload.mImageLocations[2];
			sourceFiles[4] = textEditingWorkload.mImageLocations[3];
			sourceFiles[5] = textEditingWorkload.mImageLocations[4];
			return new Compress(textEditingWorkload, sourceFiles, targetFile, resultName);
		case SAVE_PDF:
			return new SavePDF(textEditingWorkload);
		case ENCRYPT:
			// ENCRYPT reads the PDF that SAVE_PDF wrote, and DECRYPT writes its result back under
			// that same file name.
			File sourceFile = new File(targetDirectory, textEditingWorkload.getString(R.string.pdf_filename));
			File encryptedTargetFile = new File(targetDirectory, textEditingWorkload.getString(R.string.pdf_filename_encrypted));
			return new Encrypt(textEditingWorkload, CRYPT_PASSWORD, sourceFile, encryptedTargetFile);
		case DECRYPT:
			File encryptedSourceFile = new File(targetDirectory, textEditingWorkload.getString(R.string.pdf_filename_encrypted));
			File decryptedTargetFile = new File(targetDirectory, textEditingWorkload.getString(R.string.pdf_filename));
			return new Decrypt(textEditingWorkload, CRYPT_PASSWORD, encryptedSourceFile, decryptedTargetFile);
		}
		return null;
	}

	public static Type typeFromTask(TaskBase task) {
		// Decompress and Compress tasks are told apart by suffix, which must match the suffixes
		// passed in newTaskFromType; any other suffix falls through to null.
		if (task instanceof Decompress) {
			if (((Decompress) task).getSuffix().equals("_first")) {
				return Type.DECOMPRESS_FIRST;
			} else if (((Decompress) task).getSuffix().equals("_second")) {
				return Type.DECOMPRESS_SECOND;
			}
		} else if (task instanceof Paste) {
			return Type.PASTE;
		} else if (task instanceof Copy) {
			return Type.COPY;
		} else if (task instanceof SaveAs) {
			return Type.SAVE_AS;
		} else if (task instanceof Compress) {
			if (((Compress) task).getSuffix().equals("_as")) {
				return Type.COMPRESS_AS;
			} else if (((Compress) task).getSuffix().equals("_auto_one")) {
				return Type.COMPRESS_AUTO_ONE;
			}
		} else if (task instanceof CutAndPaste) {
			return Type.CUT_AND_PASTE;
		} else if (task instanceof AddImage) {
			return Type.ADD_IMAGE;
		} else if (task instanceof SaveAutoOne) {
			return Type.SAVE_AUTO_ONE;
		} else if (task instanceof SavePDF) {
			return Type.SAVE_PDF;
		} else if (task instanceof Encrypt) {
			return Type.ENCRYPT;
		} else if (task instanceof Decrypt) {
			return Type.DECRYPT;
		}
		return null;
	}

	public enum Type {
		/**
		 * Declaration order is the run order, and each flag decides whether getNextTask includes
		 * that step.
		 */
		DECOMPRESS_FIRST(true), COPY(true), DECOMPRESS_SECOND(true), PASTE(true), SAVE_AS(true), COMPRESS_AS(true), CUT_AND_PASTE(
				false), ADD_IMAGE(true), SAVE_AUTO_ONE(true), COMPRESS_AUTO_ONE(true), SAVE_PDF(true), ENCRYPT(true), DECRYPT(true);

		private final boolean inTest;

		Type(boolean inTest) {
			this.inTest = inTest;
		}
	}

}
