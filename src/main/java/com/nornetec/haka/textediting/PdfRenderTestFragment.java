/*
 * Runs a timed scrolling test over a bundled PDF and reports how long its pages took to open and
 * render. onCreateView copies the PDF asset to external storage; onViewCreated, unless that copy
 * failed, opens it with a PdfRenderer, attaches a PdfPageAdapter and starts the test. The test
 * scrolls the list in steps on a timer, so the adapter renders pages as they appear, then sums the
 * adapter's timing maps and passes both totals to the hosting activity. Unsubscribing when the
 * view is destroyed stops the run early.
 */
package com.nornetec.haka.textediting;

import android.app.Fragment;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PdfRenderTestFragment extends Fragment {
    private static final String TAG = "PdfRenderTestFragment";

    /**
     * Asset file name, also the name of the copy in the app's external files directory.
     */
    public static final String PDF_FILE = "polarbear.pdf";
    /**
     * Pages skipped per scroll step.
     */
    private static final int NUM_SCROLL = 5;

    private PdfRenderer renderer;
    private PdfPageAdapter adapter;
    private int nScroll = 0;
    private Subscription testSubscription;

    View root;
    RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.haka_fragment_pdf_render, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.haka_te_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Transfer PDF from assets to local files
        File file = new File(getActivity().getBaseContext().getExternalFilesDir(null), PDF_FILE);
        ((TextEditingWorkload)getActivity()).copyAssetToExteranalStorage(PDF_FILE, file);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When copying failed there is no file to open, so no renderer, adapter or test is
        // created.
        if (((TextEditingWorkload) getActivity()).mAssetCopyFailed) {
            return;
        }

        this.renderer = getRenderer();
        this.adapter = new PdfPageAdapter(getActivity(), renderer);
        recyclerView.setAdapter(adapter);

        ((TextEditingWorkload)getActivity()).updateProgressIndicator(getString(R.string.loading_pdf_message));
        startTest();
    }

    @Override
    public void onDestroyView() {
        // Stops pending scroll steps and the final collection once the view is gone.
        if (testSubscription != null) {
            testSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * Emits a tick every 2 seconds and scrolls the list on the main thread for each, then counts
     * the ticks and waits 2 more seconds so the last renders can finish before onCompleted runs
     * collectResults; errors are only printed.
     */
    private void startTest() {
        // Attempting scrolling by scrolling NUM_SCROLL pages on interval
        // This will trigger an async rendering everytime
        testSubscription = Observable.interval(2, TimeUnit.SECONDS, Schedulers.computation())
                  .take((renderer.getPageCount() / NUM_SCROLL) + 1)
                  .observeOn(AndroidSchedulers.mainThread())
                  .doOnNext(count -> {
                      // Tick n scrolls to page n*NUM_SCROLL, capped at the last page. 23 pages
                      // give 23/5+1 = 5 ticks to pages 0, 5, 10, 15, 20; 25 pages give 6 ticks,
                      // the last capped from 25 to 24.
                      int pos = Math.min(renderer.getPageCount() - 1, (int) count.longValue() * NUM_SCROLL);
                      recyclerView.smoothScrollToPosition(pos);
                  })
                  .count()
                  .delay(2, TimeUnit.SECONDS)
                  .subscribe(value -> Log.d(TAG, "Scrolled a total of: "+value),
                             Throwable::printStackTrace,
                             this::collectResults);
    }

    private void collectResults() {
        Long totalLoadTime = 0L;

        // Check load results
        Map<Integer, Long> ref = adapter.getLoadPageResults();
        // Iterating a Collections.synchronized map needs a lock on the map itself, since the
        // render thread may still be adding entries.
        synchronized (ref) {
            for (Integer key : ref.keySet()) {
                Long value = ref.get(key);
                Log.d(TAG, "LoadResult page: "+key+" | value(ms): "+value);
                // Sums milliseconds over every recorded page; with no entries the total stays 0.
                totalLoadTime += value;
            }
        }

        // Check render results
        Long totalRenderTime = 0L;
        ref = adapter.getRenderPageResults();
        synchronized (ref) {
            for (Integer key : ref.keySet()) {
                Long value = ref.get(key);
                Log.d(TAG, "RenderResult page: "+key+" | value(ms): "+ref.get(key));
                totalRenderTime += value;
            }
        }

        ((TextEditingWorkload)getActivity()).onPdfRenderCompleted(totalLoadTime, totalRenderTime);
    }

    // Returns a PdfRenderer
    private PdfRenderer getRenderer() {
        try {
            // An IOException from a missing or unreadable file becomes an unchecked exception, so
            // onViewCreated fails instead of continuing without a renderer.
            return new PdfRenderer(getSeekableFileDescriptor());
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * PdfRenderer needs a seekable descriptor, which opening the file itself gives; the file is
     * the copy made in onCreateView.
     */
    private ParcelFileDescriptor getSeekableFileDescriptor() throws IOException {
        File file = new File(getActivity().getBaseContext().getExternalFilesDir(null), PDF_FILE);
        if (!file.exists()) {
            throw new IOException("Pdf not found");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
