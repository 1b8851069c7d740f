/*
 * Locates app-specific storage directories on internal, emulated external, physical external and
 * secondary external storage, and reports free space for a path. The emulated and physical lookups
 * share one pattern. Environment.isExternalStorageEmulated decides which of the two can succeed.
 * The app's external files directory must then exist and the external storage state must pass the
 * readable and writable checks, otherwise a typed exception is thrown. The has... methods turn
 * those exceptions into booleans, and getExternalStoragePath(boolean) falls back from physical
 * storage to an entry of the SECONDARY_STORAGE environment variable.
 */
package com.nornetec.hasapiko.storagetest;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.nornetec.hasapiko.storagetest.exceptions.EmulatedExternalStorageNotFoundException;
import com.nornetec.hasapiko.storagetest.exceptions.ExternalStorageNotReadableException;
import com.nornetec.hasapiko.storagetest.exceptions.ExternalStorageNotWritableException;
import com.nornetec.hasapiko.storagetest.exceptions.PhysicalExternalStorageNotFoundException;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionFinderUtils {
	private static final Logger log = LoggerFactory.getLogger(PartitionFinderUtils.class);


	/**
	 * Context used for every directory lookup; the public constructor sets it.
	 */
	Context myContext;

	public PartitionFinderUtils(Context myContext) {
		this.myContext = myContext;
	}

	public String getInternalStoragePath() {
		return myContext.getFilesDir().getAbsolutePath();
    }

	/**
	 * True only when getEmulatedExternalStoragePath returns without throwing; any of its three
	 * exceptions yields false.
	 */
	public boolean hasExternalEmulatedPartition() {
		try {
			getEmulatedExternalStoragePath();
		} catch (EmulatedExternalStorageNotFoundException | ExternalStorageNotReadableException| ExternalStorageNotWritableException e) {
			return false;
		}
		return true;

	}

	/**
	 * Same test as hasExternalEmulatedPartition but for physical storage, and it prints the stack
	 * trace of whichever exception led to the false result.
	 */
	public boolean hasExternalPhysicalPartition() {
		try {
			getPhysicalExternalStoragePath();
			return true;
		} catch (ExternalStorageNotReadableException e) {
			e.printStackTrace();
		} catch (PhysicalExternalStorageNotFoundException e) {
			e.printStackTrace();
		} catch (ExternalStorageNotWritableException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * With emulated true, the emulated lookup's exceptions reach the caller. With emulated false,
	 * only the not-found case is caught; the readable and writable exceptions still propagate.
	 * After a not-found, element 0 of the secondary paths is returned, or null if there are none.
	 * Element 0 is the first in HashSet order, so for SECONDARY_STORAGE "/a:/b" it need not be /a.
	 */
	public String getExternalStoragePath(boolean emulated) throws EmulatedExternalStorageNotFoundException, ExternalStorageNotReadableException, ExternalStorageNotWritableException {
		String path = null;
		if (emulated) {
			path = getEmulatedExternalStoragePath();
		}
		else {
			boolean found;
			try {
				path = getPhysicalExternalStoragePath();
				found = true;
			}
			catch (PhysicalExternalStorageNotFoundException e) {
				log.debug("Physical External Storage Not Found. Looking for secondary ones.");
				found = false;
			}
			if (!found) {
				String[] secondaryExternalStoragePaths = getSecondaryExternalStoragePaths();
				if (secondaryExternalStoragePaths != null && secondaryExternalStoragePaths.length > 0) {
					path = getSecondaryExternalStoragePaths()[0];
				}
			}
		}
		return path;
    }

	/**
	 * Returns the app-specific external files directory without the emulation, readable or
	 * writable checks the other lookups apply.
	 */
	public String getExternalStoragePath() {
		return  myContext.getExternalFilesDir(null).getAbsolutePath();
    }

	protected String getEmulatedExternalStoragePath() throws EmulatedExternalStorageNotFoundException, ExternalStorageNotReadableException, ExternalStorageNotWritableException {
		if (!Environment.isExternalStorageEmulated()) {
			log.debug("External storage - NOT EMULATED");
			throw new EmulatedExternalStorageNotFoundException();
		}
		else {
			log.debug("External storage - EMULATED");
			File path =  myContext.getExternalFilesDir(null);
			String absolutePath = path == null ? null : path.getAbsolutePath();

			// A null directory counts as not readable. Readability is tested before writability,
			// so storage mounted read-only throws the not-writable exception.
			if (path == null || !isExternalStorageReadable()) {
				log.debug("External emulated storage not readable");
				throw new ExternalStorageNotReadableException();
			} else if (!isExternalStorageWritable()) {
				log.debug("External emulated storage not writable");
				throw new ExternalStorageNotWritableException();
			}

			log.debug("External emulated is writable and readable!");
			return absolutePath;
		}
    }

	protected String getPhysicalExternalStoragePath() throws ExternalStorageNotReadableException, ExternalStorageNotWritableException, PhysicalExternalStorageNotFoundException {
        // Physical storage is assumed only when external storage is not emulated, so on an
        // emulated device this always throws not-found.
        if (Environment.isExternalStorageEmulated()) {
            throw new PhysicalExternalStorageNotFoundException();
        } else {

            File path =  myContext.getExternalFilesDir(null);
            String absolutePath = path == null ? null : path.getAbsolutePath();

            if (path == null || !isExternalStorageReadable()) {
                throw new ExternalStorageNotReadableException();
            } else if (!isExternalStorageWritable()) {
                throw new ExternalStorageNotWritableException();
            }

            return absolutePath;
        }
    }

	protected String[] getSecondaryExternalStoragePaths() {
		final Set<String> rv = new HashSet<>();
		// The variable is split on File.pathSeparator, and the HashSet drops duplicate entries. An
		// unset or empty variable gives an empty array.
		String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");

		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
			log.debug("Adding secondary storages: " + rawSecondaryStorages.length);
            Collections.addAll(rv, rawSecondaryStorages);
        }
		return rv.toArray(new String[rv.size()]);
	}

	private boolean isExternalStorageWritable() {
        // Writable means the external state is exactly MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

	private boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		// Readable also accepts MEDIA_MOUNTED_READ_ONLY.
		if (Environment.MEDIA_MOUNTED.equals(state) ||
			Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
        }
        return false;
    }

	private PartitionFinderUtils() {}

	public long findFreeSpace(String path) {
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free bytes are block size times available blocks: for example, 4096-byte blocks with
		// 1000 available give 4,096,000. Both operands are long, so the product is computed in 64
		// bits.
		long availableBytes = blockSize * availableBlocks;
		return availableBytes;
    }

}
