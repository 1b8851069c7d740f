package com.nornetec.pcma.tensorflow;

import android.graphics.Bitmap;

import java.util.List;

/** An image classifier: the labels it recognises in a bitmap. */
public interface Classifier {

	/** One label recognised in an image. Sorting puts the most confident first. */
	class Recognition implements Comparable<Recognition> {
		private final String id;
		private final String title;
		private final Float confidence;

		public Recognition(String id, String title, Float confidence) {
			this.id = id;
			this.title = title;
			this.confidence = confidence;
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Float getConfidence() {
			return confidence;
		}

		@Override
		public int compareTo(Recognition other) {
			return Float.compare(other.confidence, confidence);
		}

		@Override
		public String toString() {
			return "[" + id + "] " + title + " (" + confidence + ")";
		}
	}

	List<Recognition> recognizeImage(Bitmap bitmap);

	void close();
}
