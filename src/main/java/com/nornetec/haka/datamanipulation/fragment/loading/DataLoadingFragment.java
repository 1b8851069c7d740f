/*
 * Runs the data loading stage: once its view exists, it reads the data set from every Source and
 * hands each ReadDataResult to DataManipulationActivity. A one-pass protobuf read runs first and
 * only feeds a scrolling text animation. When that read completes, the timed reads start on an io
 * thread, and each reader advances the progress bar through the progress callback. Completion of
 * the timed reads tells the activity to move on, and any error reports the workload as failed. All
 * subscriptions share one CompositeSubscription that onStop unsubscribes.
 */
package com.nornetec.haka.datamanipulation.fragment.loading;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.haka.datamanipulation.DataManipulationActivity;
import com.nornetec.haka.datamanipulation.R;
import com.nornetec.haka.datamanipulation.model.DataPoint;
import com.nornetec.haka.datamanipulation.model.DataPointsProto;
import com.nornetec.haka.datamanipulation.model.Source;
import com.nornetec.haka.datamanipulation.model.result.ReadDataResult;
import com.nornetec.haka.datamanipulation.reader.CsvDataReader;
import com.nornetec.haka.datamanipulation.reader.JsonDataReader;
import com.nornetec.haka.datamanipulation.reader.ProtobufDataReader;
import com.nornetec.haka.datamanipulation.reader.XmlDataReader;
import com.nornetec.haka.datamanipulation.util.SingleMediaScanner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class DataLoadingFragment extends Fragment implements OnProgressListener {
    private static final String TAG = DataLoadingFragment.class.getSimpleName();
    /**
     * Repeat count for each timed reader, also used to size the progress bar.
     */
    private static final int N_LOOPS = 10;

    private CompositeSubscription allSubscriptions = new CompositeSubscription();

    private View progressData;
    private ProgressBar vProgress;
    private TextView tvResultProgressing;
    private List<DataPoint> dataPoints;

    public static DataLoadingFragment newInstance() {
        return new DataLoadingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_data_loading, container, false);
        progressData = rootView.findViewById(R.id.llProgressReading);
        tvResultProgressing = (TextView) rootView.findViewById(R.id.tvResultProgressing);
        vProgress = (ProgressBar) rootView.findViewById(R.id.progress);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startDataRead();
    }

    @Override
    public void onStop() {
        super.onStop();
        allSubscriptions.unsubscribe();
    }

    private void showProgressData(boolean show) {
        // Views may only change on the main thread, so calls arriving from the io thread are
        // posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            progressData.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            runOnUiThread(() -> {
                progressData.setVisibility(show ? View.VISIBLE : View.GONE);
            });
        }
    }

    private void runOnUiThread(Runnable runnable) {
        // getActivity is non-null only while the fragment is attached, so this works only in that
        // state.
        getActivity().runOnUiThread(runnable);
    }

    private void startDataRead() {
        // Gives one step per repeat per source; for example, four sources give a maximum of 40.
        vProgress.setMax(Source.values().length * N_LOOPS);
        vProgress.setProgress(0);
        showProgressData(true);
        // Cold observable: nothing is read until the completion handler below subscribes, so the
        // timed reads never overlap the warm-up read.
        Observable<ReadDataResult> dataLoading = Observable.from(Source.values())
				.map(this::performRead)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
        // A single quick protobuf read supplies the data points for the animation before the real test runs
        Subscription dataLoaderStarter = Observable.just(Source.PROTO)
				.map((source) ->
                        new ProtobufDataReader((BaseWorkloadActivity) getActivity())
                                .setRepeat(1)
								.performReadTest())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        readDataResult -> {
                            dataPoints = readDataResult.getDataPoints();
                            startDataPointAnimation();
                        },
                        throwable -> {
                            Log.e(TAG, "Error during pre test loading", throwable);
                            ((DataManipulationActivity) getActivity()).workloadFailed("Error during pre test loading");
                        },
                        () -> {
                            // Runs only after the warm-up read completes successfully; an error
                            // there skips the timed reads entirely.
                            Subscription subscription = dataLoading.subscribe(
                                    (readDataResult) -> {
                                ((DataManipulationActivity) getActivity()).addResult(readDataResult);
                            },
                                    (throwable) -> {
                                Log.e(TAG, "Error during data loading", throwable);
                                ((DataManipulationActivity) getActivity()).workloadFailed("Error during data loading");
                            },
                                    this::dataLoadingFinished
                            );
                            allSubscriptions.add(subscription);
                        }
                );
        allSubscriptions.add(dataLoaderStarter);
    }

    private void startDataPointAnimation() {
        // Ticks every 60 ms on the computation scheduler, and buffering keeps ticks that pile up
        // while the main thread is busy. Each tick shows point (tick * 10) mod size; for example,
        // with 25 points, ticks 0, 1, 2 and 3 show points 0, 10, 20 and 5.
        Subscription s = Observable.interval(60, TimeUnit.MILLISECONDS, Schedulers.computation())
                .onBackpressureBuffer()
                .map((tick) -> "\n" + dataPoints.get((int) ((tick * 10) % dataPoints.size())).toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s1 -> {
                    tvResultProgressing.append(s1);
                    // Keep at most 40 lines by dropping the oldest ones
                    int moreLines = tvResultProgressing.getLineCount() - 40;
                    if (moreLines > 0) {
                        // Scans for the moreLines-th newline and deletes everything up to it.
                        // Because every appended chunk starts with a newline, the first line is
                        // often empty. For example, moreLines 2 on "A\nB\nC" stops at the second
                        // newline and deletes "A\nB\n".
                        int linesFound = 0;
                        // Starts at -1 so that the first increment examines the first character.
                        int index = -1;
                        CharSequence text = tvResultProgressing.getText();
                        while (linesFound < moreLines) {
                            do {
                                index++;
                            } while (index < text.length() && text.charAt(index) != '\n');
                            linesFound++;
                        }
                        // getLineCount counts wrapped display lines too. When there are fewer
                        // newlines than moreLines, the scan runs off the end and the text is
                        // cleared instead.
                        if (index < text.length()) {
                            tvResultProgressing.getEditableText().delete(0, index + 1);
                        } else {
                            tvResultProgressing.setText("");
                        }
                    }
                });
        allSubscriptions.add(s);
    }

    @Override
    public void progress() {
        // Readers call this from the io thread during timed reads, so off the main thread the
        // increment is posted to the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            vProgress.setProgress(vProgress.getProgress() + 1);
        } else {
            runOnUiThread(() -> {
                vProgress.setProgress(vProgress.getProgress() + 1);
            });
        }
    }

    private void dataLoadingFinished() {
        ((DataManipulationActivity) getActivity()).onDataLoadingFinished();
    }

    private ReadDataResult performRead(Source source) {
        // Each reader gets the activity, the repeat count and this fragment as its progress
        // listener. A Source without a case throws, which reaches the error handler as a workload
        // failure.
        switch (source) {
			case JSON:
				return new JsonDataReader((BaseWorkloadActivity) getActivity())
						.setRepeat(N_LOOPS)
						.setProgressListener(this)
						.performReadTest();
			case CSV:
				return new CsvDataReader((BaseWorkloadActivity) getActivity())
						.setRepeat(N_LOOPS)
						.setProgressListener(this)
						.performReadTest();
			case XML:
				return new XmlDataReader((BaseWorkloadActivity) getActivity())
						.setRepeat(N_LOOPS)
						.setProgressListener(this)
						.performReadTest();
			case PROTO:
				return new ProtobufDataReader((BaseWorkloadActivity) getActivity())
						.setRepeat(N_LOOPS)
						.setProgressListener(this)
						.performReadTest();
			default:
				throw new RuntimeException("Wrong source");
        }
    }

    private void writeProtoBuf() {
        // Reads the JSON source and writes it as protobuf on an io thread, then shows a toast on
        // the main thread when the write succeeded.
        Subscription saved = Observable.fromCallable(() -> {
            return performRead(Source.JSON);
        })
                .map(dataLoadingResult -> {
                    return writeDataToProtoBuff(dataLoadingResult);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(aBoolean -> {
                    if (aBoolean) {
                        Toast.makeText(getActivity(), "Protobuf saved", Toast.LENGTH_SHORT).show();
                    }
                });
        allSubscriptions.add(saved);
    }

    /**
     * Values are narrowed to float before being stored as Double, so stored values carry float
     * precision. The file is data_proto.bin in external Downloads. A write error is printed, and
     * the method returns false.
     */
    private Boolean writeDataToProtoBuff(ReadDataResult dataLoadingResult) {
        List<DataPointsProto.ProtoPoint> protoPoints = new ArrayList<>();
        for (DataPoint dp : dataLoadingResult.getDataPoints()) {
            // Dates are stored as epoch milliseconds.
            protoPoints.add(new DataPointsProto.ProtoPoint(dp.getDate().getTime(), Double.valueOf(dp.getValue().floatValue())));
        }

        DataPointsProto dataPointsProto = new DataPointsProto.Builder()
                .protoPoint(protoPoints)
                .build();
        byte[] protoByteArray = DataPointsProto.ADAPTER.encode(dataPointsProto);
        File root = Environment.getExternalStorageDirectory();
        File protoFile = new File(root.getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS);
        protoFile.mkdirs();
        protoFile = new File(protoFile, "data_proto.bin");

        // try-with-resources closes the stream on both success and failure.
        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(protoFile))) {
            bufferedOutputStream.write(protoByteArray);
            bufferedOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        SingleMediaScanner singleMediaScanner = new SingleMediaScanner(getActivity(), protoFile);
        return true;
    }
}
