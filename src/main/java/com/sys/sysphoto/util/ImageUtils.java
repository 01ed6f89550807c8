/*
 * Decodes image files scaled down to a view's size and loads pictures for ImageViews in the
 * background. A BitmapLoadTask records the view's size when it is built. It then reads a local
 * file named by the URL key, downloads that file into storage if it is missing, decodes it with
 * sampling and puts the result in BitmapCache. An AsyncDrawable in the view links the view to its
 * task, so needsLoad can skip or cancel work, and onPostExecute only fills a view still bound to
 * that task.
 */
package com.sys.sysphoto.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 按控件大小解码图片，并在后台加载网络图片
 */
public class ImageUtils {

    public static class ImageSize {
        public int width;
        public int height;
    }

    /**
     * 控件的大小；未完成布局时依次使用布局参数、最大宽高、屏幕大小
     */
    public static ImageSize getImageViewSize(ImageView imageView) {
        ImageSize imageSize = new ImageSize();
        DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();

        int width = imageView.getWidth();
        // Before layout getWidth is 0, and MATCH_PARENT and WRAP_CONTENT are negative, so all
        // three fall through to the next source.
        if (width <= 0 && lp != null) {
            width = lp.width;
        }
        if (width <= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            width = imageView.getMaxWidth();
        }
        // getMaxWidth is Integer.MAX_VALUE when no maximum is set, and that case also falls back
        // to the screen width.
        if (width <= 0 || width == Integer.MAX_VALUE) {
            width = displayMetrics.widthPixels;
        }

        int height = imageView.getHeight();
        if (height <= 0 && lp != null) {
            height = lp.height;
        }
        if (height <= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            height = imageView.getMaxHeight();
        }
        if (height <= 0 || height == Integer.MAX_VALUE) {
            height = displayMetrics.heightPixels;
        }

        imageSize.width = width;
        imageSize.height = height;
        return imageSize;
    }

    /**
     * 按要求的宽高采样解码图片文件，文件不存在或无法解码时返回null
     *
     * @param ignoreOrientation 为true时长边对长边、短边对短边比较，用于解码后还要旋转的图片
     */
    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight, boolean ignoreOrientation) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels. A file that cannot be
        // decoded leaves them at 0 or below, which gives null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, ignoreOrientation);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * 不小于要求宽高的最大2的幂采样率
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean ignoreOrientation) {
        int width = options.outWidth;
        int height = options.outHeight;
        // For a picture that is rotated after decoding, a 3000x4000 portrait file against a
        // 1000x750 request is compared with 750x1000 instead.
        if (ignoreOrientation && (width > height) != (reqWidth > reqHeight)) {
            int temp = reqWidth;
            reqWidth = reqHeight;
            reqHeight = temp;
        }
        int inSampleSize = 1;
        // The rate doubles while both halved sides stay at least the request. For 4000x3000
        // against 1000x750 it goes to 2, then 4, and stops before 8, so the bitmap decodes at
        // 1000x750.
        if (width > reqWidth || height > reqHeight) {
            int halfWidth = width / 2;
            int halfHeight = height / 2;
            while ((halfWidth / inSampleSize) >= reqWidth && (halfHeight / inSampleSize) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 控件上没有正在加载同一url的任务时返回true；正在加载其他url的任务会被取消
     */
    public static boolean needsLoad(String url, ImageView imageView) {
        BitmapLoadTask task = getBitmapLoadTask(imageView);
        if (task != null) {
            if (url.equals(task.url)) {
                return false;
            }
            // A task for another URL is cancelled so that it cannot complete into this view later;
            // onPostExecute checks this as well.
            task.cancel(true);
        }
        return true;
    }

    private static BitmapLoadTask getBitmapLoadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapLoadTask();
            }
        }
        return null;
    }

    /**
     * 加载url对应的图片：先读本地文件，没有再下载；结果放入BitmapCache并显示到控件
     */
    public static class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Weak so that a pending task does not keep a discarded view alive; the application
         * context is kept instead of the view's own context.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final Context context;
        private final ImageSize imageSize;
        /**
         * Set on the background thread and read by needsLoad on the main thread, hence volatile;
         * it stays null until doInBackground starts.
         */
        private volatile String url;

        public BitmapLoadTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
            context = imageView.getContext().getApplicationContext();
            imageSize = getImageViewSize(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            // The key leaves out the query string, so URLs that differ only in their parameters
            // share one file and one cache entry.
            String key = UrlKeyUtils.keyForUrl(url.split("\\?")[0]);
            File file = new File(StorageUtils.getStorageDir(context), key + ".jpg");
            Bitmap bitmap = decodeSampledBitmap(file, imageSize.width, imageSize.height, false);
            // A cancelled task skips the download, but a bitmap found locally is still cached.
            if (bitmap == null && !isCancelled()) {
                bitmap = downloadBitmap(url, file);
            }
            if (bitmap != null) {
                BitmapCache.put(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();
            // The bitmap is shown only if the view's drawable still refers to this task, so a view
            // that has since been given another URL keeps its newer image.
            if (bitmap != null && imageView != null && getBitmapLoadTask(imageView) == this) {
                imageView.setImageBitmap(bitmap);
            }
        }

        private Bitmap downloadBitmap(String urlString, File file) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urlString).openConnection();
                InputStream inputStream = connection.getInputStream();
                // The response is streamed straight into the storage file that later loads read
                // first.
                OutputStream outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed transfer deletes the partial file, so the next load does not decode it
                // as if it were cached.
                file.delete();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            Bitmap bitmap = decodeSampledBitmap(file, imageSize.width, imageSize.height, false);
            if (bitmap == null) {
                // A download that cannot be decoded is deleted as well, so the next attempt
                // downloads it again.
                file.delete();
            }
            return bitmap;
        }
    }

    /**
     * 加载期间显示的占位图，持有加载任务的弱引用
     */
    public static class AsyncDrawable extends BitmapDrawable {

        /**
         * Weak so the placeholder does not keep a finished task alive; it returns null once the
         * task has been collected.
         */
        private final WeakReference<BitmapLoadTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapLoadTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<>(task);
        }

        public BitmapLoadTask getBitmapLoadTask() {
            return taskReference.get();
        }
    }
}
