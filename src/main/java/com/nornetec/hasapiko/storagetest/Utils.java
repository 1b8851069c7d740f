/*
 * Static helpers for the benchmark tasks: shuffled block orders for random I/O, list-to-array
 * conversion and trimmed averaging of repeated measurements.
 */
package com.nornetec.hasapiko.storagetest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	private static final Logger log = LoggerFactory.getLogger(Utils.class);

	public static ArrayList<Integer> generateRandomBlockNumbers(
			int fileSizeinKB,
			int blockSizeinKB) {
		
		Random r = new Random();
		// Integer division drops a partial tail. A 1000 KB file with 64 KB blocks gives 15 blocks,
		// indices 0 to 14, each present once after the shuffle.
		int numberOfBlocks = fileSizeinKB/blockSizeinKB;
		List<Integer> blockNumbers = new ArrayList<Integer>(numberOfBlocks);
		for (int i = 0; i<numberOfBlocks; i++) {
			blockNumbers.add(i);
		}
		ArrayList<Integer> finalblockNumbers = new ArrayList<Integer>(numberOfBlocks);

		Collections.shuffle(blockNumbers, r);
		finalblockNumbers.addAll(blockNumbers.subList(0, numberOfBlocks));

		return finalblockNumbers;
	}

	public static int[] convertIntegers(List<Integer> integers)
	{
		int[] ret = new int[integers.size()];
		Iterator<Integer> iterator = integers.iterator();
		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = iterator.next().intValue();
		}
		return ret;
	}

    public static double getAVGResult(ArrayList<Double> res, boolean sort) {
        if(sort) {
            Collections.sort(res);
            // With three or more samples, the lowest and highest are dropped, so five passes
            // average the middle three. The caller's list is modified in place.
            if (res.size() > 2) {
                res.remove(0);
                res.remove(res.size() - 1);
            }
        }
        log.debug("Number of results: " + res.size());
        double avg = 0;
        for (double z: res) {
            avg+=z;
        }
        // An empty list gives 0/0, which is NaN.
        avg = avg/(double)res.size();

        return avg;
    }
}
