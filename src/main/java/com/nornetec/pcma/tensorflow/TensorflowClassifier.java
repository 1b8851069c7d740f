package com.nornetec.pcma.tensorflow;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Classifies a square bitmap with a TensorFlow image classification graph: its RGB values less the
 * image mean go to the graph's "input" node, and each class whose "output" probability passes the
 * threshold is a recognition, named by the line of the label file with the same index.
 */
public class TensorflowClassifier implements Classifier {

	private static final String INPUT_NAME = "input";
	private static final String OUTPUT_NAME = "output";
	private static final String ASSET_PREFIX = "file:///android_asset/";
	private static final float THRESHOLD = 0.1f;

	private final List<String> labels = new ArrayList<>();
	private TensorFlowInferenceInterface inference;
	private int inputSize;
	private int imageMean;
	private float[] outputs;

	/** Paths are asset URLs (file:///android_asset/...) or plain file paths. */
	public void initializeTensorflow(AssetManager assets, String modelPath, String labelPath,
			int numClasses, int inputSize, int imageMean) {
		this.inputSize = inputSize;
		this.imageMean = imageMean;
		this.outputs = new float[numClasses];
		labels.clear();
		try (InputStream in = labelPath.startsWith(ASSET_PREFIX)
				? assets.open(labelPath.substring(ASSET_PREFIX.length())) : new FileInputStream(labelPath);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				labels.add(line);
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read labels " + labelPath, e);
		}
		inference = new TensorFlowInferenceInterface(assets, modelPath);
	}

	@Override
	public List<Recognition> recognizeImage(Bitmap bitmap) {
		int[] pixels = new int[inputSize * inputSize];
		bitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
		float[] values = new float[pixels.length * 3];
		for (int i = 0; i < pixels.length; i++) {
			values[i * 3] = ((pixels[i] >> 16) & 0xFF) - imageMean;
			values[i * 3 + 1] = ((pixels[i] >> 8) & 0xFF) - imageMean;
			values[i * 3 + 2] = (pixels[i] & 0xFF) - imageMean;
		}
		inference.feed(INPUT_NAME, values, 1, inputSize, inputSize, 3);
		inference.run(new String[] {OUTPUT_NAME});
		inference.fetch(OUTPUT_NAME, outputs);

		List<Recognition> recognitions = new ArrayList<>();
		for (int i = 0; i < outputs.length; i++) {
			if (outputs[i] > THRESHOLD) {
				recognitions.add(new Recognition(i < labels.size() ? labels.get(i) : "unknown", outputs[i], null));
			}
		}
		return recognitions;
	}

	@Override
	public void close() {
		if (inference != null) {
			inference.close();
			inference = null;
		}
	}
}
