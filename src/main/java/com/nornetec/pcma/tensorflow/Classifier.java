package com.nornetec.pcma.tensorflow;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/** An image classifier: the labels it recognises in a bitmap. */
public interface Classifier {

	/** One label recognised in an image. Sorting puts the most confident first. */
	class Recognition implements Comparable<Recognition> {
		private final String title;
		private final Float confidence;
		/** Where in the image the label was found; null when it stands for the whole image. */
		private final RectF location;

		public Recognition(String title, Float confidence, RectF location) {
			this.title = title;
			this.confidence = confidence;
			this.location = location;
		}

		public String getTitle() {
			return title;
		}

		public Float getConfidence() {
			return confidence;
		}

		public RectF getLocation() {
			return location;
		}

		@Override
		public int compareTo(Recognition other) {
			return Float.compare(other.confidence, confidence);
		}
	}

	List<Recognition> recognizeImage(Bitmap bitmap);

	void close();
}
