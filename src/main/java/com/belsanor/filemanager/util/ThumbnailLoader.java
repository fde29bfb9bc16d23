/*
 * Loads thumbnails for list items in the background and caches each result by path. bind answers
 * at once from the bitmap cache, the error cache or the list of paths already loading. Otherwise
 * it queues a request at the front and starts AsyncTasks until taskLimit are running. Each task
 * decodes a video frame or an image, then on the main thread stores the bitmap or the failure and
 * asks the adapter to refresh; when a task finishes, the next queued request starts. The two maps
 * are synchronized because the decode thread reads them, while requests, jobs and taskCount are
 * touched by bind and by AsyncTask's main-thread callbacks.
 */
package com.belsanor.filemanager.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executor;

public final class ThumbnailLoader {

    public static final String THUMBNAIL_SERVICE = "com.belsanor.filemanager.thumbnail";
    public static final int DEFAULT_TASK_LIMIT = 3;
    public static final int TARGET_SIZE_MINI_THUMBNAIL = 320;
    public static final int TARGET_SIZE_MICRO_THUMBNAIL = 96;
    /**
     * Option bits for transform: OPTIONS_SCALE_UP is 1 and OPTIONS_RECYCLE_INPUT is 2, so the two
     * can be OR-ed together.
     */
    public static final int OPTIONS_RECYCLE_INPUT = 2;
    private static final String TAG = ThumbnailLoader.class.getSimpleName();
    private static final int OPTIONS_SCALE_UP = 1;
    /**
     * Keyed by path. Any path present here makes bind return ERROR.
     */
    private final Map<String, Throwable> errors;
    private final Map<String, Bitmap> bitmaps;
    private final int taskLimit;
    private final LinkedList<TaskRequest> requests;
    /**
     * Paths that are queued or decoding. A path is removed only after its bitmap is cached, which
     * is why bind checks errors before this list.
     */
    private final LinkedList<String> jobs;
    /**
     * Counts ExecuteTasks between their onPreExecute and onPostExecute.
     */
    private int taskCount;
    /**
     * The last values given to bind; each TaskRequest copies them when it is constructed.
     */
    private Context context = null;
    private boolean isVideo = false;

    public ThumbnailLoader(final int taskLimit) {
        // With a limit below one, flushRequests could never start a task and every request would
        // stay queued.
        if (taskLimit < 1) {
            throw new IllegalArgumentException("Task limit must be positive");
        }
        this.taskLimit = taskLimit;
        this.jobs = new LinkedList<String>();
        this.requests = new LinkedList<TaskRequest>();
        this.errors = Collections.synchronizedMap(new LruCache<>());
        this.bitmaps = Collections.synchronizedMap(new LruCache<>());
    }

    /**
     * Looks up the shared loader as a named system service, first on the given context and then on
     * the application context, and throws when neither returns one.
     */
    public static ThumbnailLoader get(final Context context) {
        ThumbnailLoader loader = (ThumbnailLoader) context.getSystemService(THUMBNAIL_SERVICE);
        if (loader == null) {
            loader = (ThumbnailLoader) context.getApplicationContext().getSystemService(THUMBNAIL_SERVICE);
        }
        if (loader == null) {
            throw new IllegalStateException("ThumbnailLoader service not available");
        }

        return loader;
    }

    public ThumbnailLoader() {
        this(DEFAULT_TASK_LIMIT);
    }

    public Bitmap getBitmap(final String url) {
        return this.bitmaps.get(url);
    }

    /**
     * Each request keeps the context and isVideo of its own bind, so a request still queued when
     * a later bind changes them decodes its path in its own mode.
     */
    public BindResult bind(final BaseAdapter adapter, final String url, final Context context, boolean isVideo) {
        this.context = context;
        this.isVideo = isVideo;

        final ImageListenerAdapter listener = new ImageListenerAdapter(adapter);

        final BindResult result;
        // Order matters: a failed path also stays in jobs, so errors must be checked before jobs
        // for bind to report ERROR.
        if (this.bitmaps.containsKey(url)) {
            result = BindResult.READY;
        } else if (this.errors.containsKey(url)) {
            result = BindResult.ERROR;
        } else if (this.jobs.contains(url)) {
            result = BindResult.LOADING;
        } else {
            this.jobs.add(url);
            final TaskRequest taskRequest = new TaskRequest(listener, url);
            // Inserting at the head makes the queue last-in first-out, so the most recently bound
            // paths load first.
            this.requests.add(0, taskRequest);
            flushRequests();

            result = BindResult.LOADING;
        }

        return result;
    }

    private void flushRequests() {
        // AsyncTask runs onPreExecute synchronously inside the execute call, so taskCount rises
        // before the next loop test and the loop stops at taskLimit.
        while (this.taskCount < this.taskLimit && !this.requests.isEmpty()) {
            // Each task carries a single request.
            new ExecuteTask().executeOnThreadPool(requests.poll());
        }
    }

    private Bitmap compress(final String url, final Context context, final boolean isVideo) throws Exception {
        Bitmap bmp = null;

        if (isVideo) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                // A path containing content is opened as a Uri through the request's context; any
                // other path is treated as a file path.
                if (!url.contains("content")) {
                    retriever.setDataSource(url);
                } else {
                    retriever.setDataSource(context, Uri.parse(url));
                }

                // A negative time lets the retriever choose a representative frame.
                bmp = retriever.getFrameAtTime(-1);

            } catch (IllegalArgumentException ex) {
            } catch (RuntimeException ex) {
            } finally {
                // release runs whatever the outcome, and its own failures are ignored so they
                // cannot replace the result.
                try {
                    retriever.release();
                } catch (RuntimeException ex) {
                }
            }

            // A failed read leaves bmp null, which extractThumbnail returns as null; publishResult
            // then records an Error for the path.
            bmp = extractThumbnail(bmp, TARGET_SIZE_MICRO_THUMBNAIL, TARGET_SIZE_MICRO_THUMBNAIL, OPTIONS_RECYCLE_INPUT);
        } else {
            // Images go to ImageUtil.compress with 160, half of the mini thumbnail size.
            bmp = ImageUtil.compress(url, TARGET_SIZE_MINI_THUMBNAIL / 2, context);
        }

        return bmp;
    }

    private Bitmap extractThumbnail(final Bitmap source, final int width, final int height, final int options) {
        if (source == null) {
            return null;
        }

        final float scale;
        // The scale fits the shorter side to the target: a 400x300 frame gives 96 / 300 = 0.32.
        if (source.getWidth() < source.getHeight()) {
            scale = width / (float) source.getWidth();
        } else {
            scale = height / (float) source.getHeight();
        }
        final Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Adding OPTIONS_SCALE_UP sends transform to its scale-and-crop branch.
        final int newOptions = options | OPTIONS_SCALE_UP;
        final Bitmap thumbnail = this.transform(matrix, source, width, height, newOptions);

        return thumbnail;
    }

    private Bitmap transform(Matrix scaler, final Bitmap source, final int targetWidth, final int targetHeight, final int options) {
        final boolean scaleUp = (options & OPTIONS_SCALE_UP) != 0;
        final boolean recycle = (options & OPTIONS_RECYCLE_INPUT) != 0;

        // In this case the bitmap is smaller, at least in one dimension,
        // than the target. Transform it by placing as much of the image
        // as possible into the target and leaving the top/bottom or
        // left/right (or both) black.
        final int deltaX = source.getWidth() - targetWidth;
        final int deltaY = source.getHeight() - targetHeight;
        final Bitmap b2;
        // Example for the padding branch: a 60x200 source into 96x96 gives deltaX -36 and deltaY
        // 104, so src is (0, 52, 60, 148) and dst is (18, 0, 78, 96), leaving empty bars on the
        // left and right.
        if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
            b2 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(b2);

            final int deltaXHalf = Math.max(0, deltaX / 2);
            final int deltaYHalf = Math.max(0, deltaY / 2);
            final Rect src = new Rect(
                    deltaXHalf,
                    deltaYHalf,
                    deltaXHalf + Math.min(targetWidth, source.getWidth()),
                    deltaYHalf + Math.min(targetHeight, source.getHeight()));
            final int dstX = (targetWidth - src.width()) / 2;
            final int dstY = (targetHeight - src.height()) / 2;
            final Rect dst = new Rect(
                    dstX,
                    dstY,
                    targetWidth - dstX,
                    targetHeight - dstY);
            c.drawBitmap(source, src, dst, null);
            if (recycle) {
                source.recycle();
            }
        } else {
            float bitmapWidthF = source.getWidth();
            float bitmapHeightF = source.getHeight();

            float bitmapAspect = bitmapWidthF / bitmapHeightF;
            float viewAspect = (float) targetWidth / targetHeight;
            // Scales by the side that must fill the target: a source wider than the target fits
            // its height, otherwise its width. Scales from 0.9 to 1 are skipped, and the source is
            // then cropped as it is.
            if (bitmapAspect > viewAspect) {
                float scale = targetHeight / bitmapHeightF;
                if ((scale < .9F) || (scale > 1F)) {
                    scaler.setScale(scale, scale);
                } else {
                    scaler = null;
                }
            } else {
                float scale = targetWidth / bitmapWidthF;
                if ((scale < .9F) || (scale > 1F)) {
                    scaler.setScale(scale, scale);
                } else {
                    scaler = null;
                }
            }

            final Bitmap b1;
            if (scaler != null) {
                b1 = Bitmap.createBitmap(source, 0, 0,
                        source.getWidth(), source.getHeight(), scaler, true);
            } else {
                b1 = source;
            }

            // The source is recycled only when a scaled copy replaced it and the caller asked for
            // recycling.
            if (recycle && (b1 != source)) {
                source.recycle();
            }

            // For 400x300 into 96x96 the scale is 0.32, so b1 is 128x96, dx1 is 32 and the crop
            // starts at x 16.
            int dx1 = Math.max(0, b1.getWidth() - targetWidth);
            int dy1 = Math.max(0, b1.getHeight() - targetHeight);

            b2 = Bitmap.createBitmap(
                    b1,
                    dx1 / 2,
                    dy1 / 2,
                    targetWidth,
                    targetHeight);

            // b1 is freed only when a separate crop exists: always when it is the scaled copy, and
            // only with the recycle option when it is the source itself.
            if (b2 != b1) {
                if (recycle || b1 != source) {
                    b1.recycle();
                }
            }
        }

        return b2;
    }

    /**
     * Callback for one finished load. isEmpty lets publishResult skip the refresh when the adapter
     * has nothing to show.
     */
    public interface ImageListener {
        void onFinish();

        boolean isEmpty();
    }

    public enum BindResult {
        LOADING,
        ERROR,
        READY
    }

    /**
     * Holds the adapter weakly so a pending load does not keep it alive. Once the adapter is
     * collected, isEmpty returns true and onFinish does nothing.
     */
    private class ImageListenerAdapter implements ImageListener {
        private final WeakReference<BaseAdapter> weakAdapter;

        private ImageListenerAdapter(final BaseAdapter adapter) {
            this.weakAdapter = new WeakReference<BaseAdapter>(adapter);
        }

        @Override
        public void onFinish() {
            final BaseAdapter adapter = weakAdapter.get();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean isEmpty() {
            final BaseAdapter adapter = weakAdapter.get();
            return (adapter != null) ? adapter.isEmpty() : true;
        }
    }

    /**
     * Copies context and isVideo from the loader at creation, decodes on the worker thread and
     * later publishes the outcome on the main thread.
     */
    private class TaskRequest {
        private final ImageListener imageListener;
        private final String path;
        private final Context context = ThumbnailLoader.this.context;
        private final boolean isVideo = ThumbnailLoader.this.isVideo;
        private Throwable error;
        private Bitmap bitmap;

        public TaskRequest(final ImageListener imageListener, final String path) {
            this.imageListener = imageListener;
            this.path = path;
        }

        public boolean execute() {
            boolean result = true;

            if (this.imageListener == null) {
                result = false;
            } else if (!bitmaps.containsKey(path) && !errors.containsKey(path)) {
                try {
                    this.bitmap = compress(path, context, isVideo);
                } catch (final OutOfMemoryError e) {
                    Log.v(TAG, "ex_1");
                    System.gc();
                    try {
                        this.bitmap = compress(path, context, isVideo);
                        Log.v(TAG, "ex_2");
                    } catch (Throwable ex) {
                        error = ex;
                    }
                } catch (final Exception e) {
                    error = e;
                }
            }
            return result;
        }

        public void publishResult() {
            if (error != null) {
                // An error already recorded for the path is neither logged again nor replaced.
                if (!errors.containsKey(path)) {
                    Log.e(TAG, "Failed resize of " + path + " - " + error.getMessage(), error.getCause());
                    errors.put(path, error);
                }
            } else {
                if (bitmap == null) {
                    // A decode that returned null without throwing is still recorded as a failure,
                    // so bind reports ERROR for this path.
                    final Error error = new Error("Failed resize of " + path);
                    errors.put(path, error);
                } else {
                    bitmaps.put(path, bitmap);
                    jobs.remove(path);

                    if ((imageListener != null) && !imageListener.isEmpty()) {
                        imageListener.onFinish();
                    }
                }
            }
        }
    }

    /**
     * Worker for the loader: counts itself in taskCount, decodes in the background, publishes
     * through onProgressUpdate and, when done, starts queued requests.
     */
    private class ExecuteTask extends AsyncTask<TaskRequest, TaskRequest, Void> {

        public final AsyncTask<TaskRequest, TaskRequest, Void> executeOnThreadPool(
                final TaskRequest... params) {

            AsyncTask<TaskRequest, TaskRequest, Void> result = this;
            // Below Honeycomb plain execute is used. From Honeycomb on, executeOnExecutor is
            // called through reflection with THREAD_POOL_EXECUTOR, so thumbnail tasks run in
            // parallel rather than one at a time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
                result = execute(params);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                result = execute(params);
            } else {
                try {
                    final Method execute = AsyncTask.class.getMethod("executeOnExecutor",
                            Executor.class, Object[].class);
                    final Field poolField = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
                    final Object pool = poolField.get(null);

                    // On this path result stays this, because the reflective call's return value
                    // is not used.
                    execute.invoke(this, pool, params);
                } catch (NoSuchMethodException e) {
                    // Each reflection failure is rethrown as an unchecked RuntimeException that
                    // carries the cause.
                    throw new RuntimeException("Unexpected NoSuchMethodException", e);
                } catch (NoSuchFieldException e) {
                    throw new RuntimeException("Unexpected NoSuchFieldException", e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Unexpected IllegalAccessException", e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Unexpected InvocationTargetException", e);
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            taskCount++;
        }

        protected Void doInBackground(final TaskRequest... params) {
            for (final TaskRequest request : params) {
                if (request.execute()) {
                    // publishProgress hands the request to the main thread, where publishResult
                    // updates jobs and notifies the listener.
                    publishProgress(request);
                }
            }

            return null;
        }

        protected void onProgressUpdate(final TaskRequest... params) {
            for (final TaskRequest request : params) {
                request.publishResult();
            }
        }

        protected void onPostExecute(final Void result) {
            // Frees a slot and refills it from the queue, so queued requests drain as tasks
            // finish.
            taskCount--;
            ThumbnailLoader.this.flushRequests();
        }
    }
}
