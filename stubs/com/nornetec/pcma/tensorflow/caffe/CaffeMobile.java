package com.nornetec.pcma.tensorflow.caffe;

/**
 * STAND-IN for the Caffe mobile engine binding (a native library that no registry serves). The
 * computer vision workload names it for a classification stage that nothing starts; this stand-in
 * only lets that code compile and says so if it is ever called.
 */
public class CaffeMobile {

	/** The class indices the engine predicts for an image file, best first. */
	public int[] predictImage(String imagePath) {
		throw new UnsupportedOperationException("The Caffe engine is not available on this host");
	}
}
