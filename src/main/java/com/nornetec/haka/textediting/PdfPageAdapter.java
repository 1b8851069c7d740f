/*
 * Shows each page of a PDF as one RecyclerView row, rendering page bitmaps on a dedicated
 * background thread and recording how long each page took to open and to render. Binding a row
 * shows its progress view and posts a render task; the task opens, renders and closes the page,
 * stores both timings, and hands the bitmap back to the UI thread only if no newer bind has
 * reached the same row meanwhile. Timing maps are shared with callers, who read them after a run
 * and may clear them with resetResults. onDestroy must be called to stop the render thread.
 */
package com.nornetec.haka.textediting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PdfPageAdapter extends RecyclerView.Adapter<PdfPageAdapter.ViewHolder> {

    private static final String TAG = "PdfPageAdapter";

    /**
     * Holds one page row: the image shown once rendering ends and the progress view shown until
     * then.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        // Keep track of the number of outstanding dirty async update. Used if we are scrolling fast.
        // Once the number of dirty calls goes to 0 our async job has finished and we can update
        // the UI safely. Binds count up on the UI thread and renders count down on the render
        // thread, so the count is atomic.
        final AtomicInteger dirtyN = new AtomicInteger();

        ImageView imageView;
        View progress;

        ViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.haka_te_imageView);
            progress = view.findViewById(R.id.haka_te_progress);
        }
    }

    private Activity activity;
    private View containerView;
    private PdfRenderer renderer;
    /**
     * Handler on a private HandlerThread; render tasks run there one after another, so pages are
     * opened and closed in turn rather than in parallel.
     */
    private Handler renderHandler;

    /**
     * Elapsed milliseconds to open and to render each page, keyed by page index and sorted by it;
     * written from the render thread and read elsewhere, hence the synchronized wrappers. A page
     * rendered twice keeps only its last time.
     */
    private Map<Integer, Long> loadPageResults;
    private Map<Integer, Long> renderPageResults;

    /**
     * Returns the live synchronized map, so callers must lock on it while iterating.
     */
    public Map<Integer, Long> getLoadPageResults() {
        return loadPageResults;
    }
    public Map<Integer, Long> getRenderPageResults() {
        return renderPageResults;
    }

    public void resetResults() {
        loadPageResults.clear();
        renderPageResults.clear();
    }

    public PdfPageAdapter(Activity activity, PdfRenderer renderer) {
        this.activity = activity;
        this.renderer = renderer;
        this.containerView = activity.findViewById(R.id.haka_te_recyclerView);

        HandlerThread thread = new HandlerThread("RenderThread");
        thread.start();
        this.renderHandler = new Handler(thread.getLooper());

        loadPageResults = Collections.synchronizedSortedMap(new TreeMap<Integer, Long>());
        renderPageResults = Collections.synchronizedSortedMap(new TreeMap<Integer, Long>());
    }

    public void onDestroy() {
        activity = null;
        containerView = null;
        // Quitting the looper drops render tasks not yet started and ends the thread.
        renderHandler.getLooper().quit();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(activity).inflate(R.layout.haka_item_pdf_page, parent, false);

        // Each row starts exactly as big as the container, so the container must already be laid
        // out; the height is later changed to fit the page's aspect ratio.
        item.getLayoutParams().width = containerView.getWidth();
        item.getLayoutParams().height = containerView.getHeight();
        item.requestLayout(); // doing new layout in view

        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Show progress indicator like: loading
        holder.progress.setVisibility(View.VISIBLE);
        holder.imageView.setImageBitmap(null);
        // Counts this bind; its render task decrements, and only the task that brings the count to
        // 0 belongs to the latest bind for this holder.
        holder.dirtyN.incrementAndGet();

        renderHandler.post(() -> {
            long s = System.currentTimeMillis();

            PdfRenderer.Page page = renderer.openPage(position);

            long e = System.currentTimeMillis() - s;
            Log.d(TAG, "Page "+position+". Time-to-open: "+e);
            loadPageResults.put(position, e);

            // Height-to-width ratio, e.g. 792/612 ≈ 1.294 for a 612×792 page; the row height
            // becomes its width times this, so a 1080-pixel-wide row becomes 1397 pixels tall.
            final float aspectRatio = (float) page.getHeight() / page.getWidth();

            s = System.currentTimeMillis();

            // Increase the bitmap size to test heavier operation
            int scaleFactor = 3;

            // At scale 3 a 612×792 page becomes a 1836×2376 bitmap at 4 bytes per pixel, about 17
            // MB.
            final Bitmap bitmap = Bitmap.createBitmap(
                    page.getWidth() * scaleFactor,
                    page.getHeight() * scaleFactor,
                    Bitmap.Config.ARGB_8888);

            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();

            e = System.currentTimeMillis() - s;
            Log.d(TAG, "Page "+position+" rendered. Time-to-render: "+e);
            renderPageResults.put(position, e);

            // Worked case: bind page 3 (count 1), holder rebound to page 7 (count 2); page 3's
            // task leaves 1 and recycles its bitmap, page 7's task leaves 0 and displays it.
            if (holder.dirtyN.decrementAndGet() > 0) {
                Log.d(TAG, "Scrolling fast, bitmap discarded at position: "+position);

                bitmap.recycle();
                return;
            }

            // In sync with ui thread, update the UI
            activity.runOnUiThread(() -> {

                // keep aspect ratio
                holder.itemView.getLayoutParams().height = (int) (holder.itemView.getLayoutParams().width * aspectRatio);
                holder.itemView.requestLayout(); // doing new layout in view

                holder.progress.setVisibility(View.GONE);
                holder.imageView.setImageBitmap(bitmap);
            });
        });
    }

    @Override
    public int getItemCount() {
        // Row count follows the document's page count; each row index is used directly as the page
        // index.
        return renderer.getPageCount();
    }
}
