/*
 * Binds a list of MovieItem entries to poster cards, looking each poster up first in an in-memory
 * LruCache, then in a JPEG file under the app's cache directory, and otherwise downloading it on a
 * shared thread pool. getView reuses rows through ViewHolder. It cancels the poster task left on a
 * recycled ImageView and tags that view with its new task, so a late download draws only into a
 * view that still wants it. Finished downloads fill both caches, which later binds read on the
 * main thread. Touch, D-pad keys and focus drive a press overlay and a focus zoom before the
 * optional listener gets the chosen movie.
 */
package abdo.com.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.os.AsyncTask;
import android.os.Build;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MovieAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list itself, not a copy; getCount and getView read it on every call.
     */
    private List<MovieItem> movieList;
    /**
     * May be null, and then a click only flashes the overlay.
     */
    private OnMovieClickListener listener;
    private LruCache<String, Bitmap> imageCache;
    /**
     * Every MovieAdapter uses this same folder, so a poster saved by one is read from disk by the
     * others.
     */
    private File cacheDir;
    /**
     * Up to six poster downloads run at once, in one pool that every adapter shares, so a new
     * adapter starts no new threads. executeOnExecutor sends tasks here instead of to AsyncTask's
     * default serial executor.
     */
    private static final Executor executor = Executors.newFixedThreadPool(6);

    public interface OnMovieClickListener {
        void onMovieClick(MovieItem movie);
    }

    /**
     * Starts with no listener; one can be set later with setOnMovieClickListener.
     */
    public MovieAdapter(Context context, List<MovieItem> movieList) {
        this(context, movieList, null);
    }

    public MovieAdapter(Context context, List<MovieItem> movieList, OnMovieClickListener listener) {
        this.context = context;
        this.movieList = movieList;
        this.listener = listener;
        // Holds at most an eighth of the heap, counted in KiB; the least recently used posters go
        // first.
        this.imageCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighs entries in KiB to match the limit: a 500 by 750 poster at 4 bytes a pixel
                // is 1,500,000 bytes, counted as 1464, so a 256 MiB heap's 32768 KiB limit holds
                // about 22 of them.
                return value.getByteCount() / 1024;
            }
        };
        this.cacheDir = new File(context.getCacheDir(), "movie_posters");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public void setOnMovieClickListener(OnMovieClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return movieList.size();
    }

    @Override
    public Object getItem(int position) {
        return movieList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the row, not the movie, and changes if the list is
        // reordered.
        return position;
    }

    /**
     * Kept as the row's tag so a recycled row skips findViewById; the poster ImageView's own tag
     * holds its download task instead.
     */
    static class ViewHolder {
        ImageView poster;
        View pressOverlay;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_movie, parent, false);
            holder = new ViewHolder();
            holder.poster = convertView.findViewById(R.id.movie_poster);
            holder.pressOverlay = convertView.findViewById(R.id.press_overlay);
            
            // Set once at inflation and kept by the view when it is recycled, so only new rows
            // need it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.poster.setClipToOutline(true);
                holder.poster.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // Reads the view's size each time the outline is built, so the 16 dp
                        // corners follow the height set further down.
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(16));
                    }
                });
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MovieItem item = movieList.get(position);

        // Reset press overlay state before binding
        holder.pressOverlay.setVisibility(View.GONE);

        // Auto-calculate height for posters if in GridView
        if (parent instanceof android.widget.GridView) {
            android.widget.GridView gridView = (android.widget.GridView) parent;
            int gridWidth = gridView.getWidth();
            int numColumns = gridView.getNumColumns();
            // Skips a grid not laid out yet (width 0) or without a positive column count; the
            // poster then keeps its layout height.
            if (gridWidth > 0 && numColumns > 0) {
                // Example: a 1200 px grid, 5 columns, density 2 gives 240 - 24 = 216 px wide and
                // 324 px tall, a 2:3 poster.
                int itemWidth = (gridWidth / numColumns) - dpToPx(12); 
                if (itemWidth > 0) {
                    ViewGroup.LayoutParams lp = holder.poster.getLayoutParams();
                    lp.height = (int) (itemWidth * 1.5);
                    holder.poster.setLayoutParams(lp);
                }
            }
        }

        String posterUrl = item.getPoster();

        // Cancel any existing task loading on this ImageView
        Object oldTask = holder.poster.getTag();
        // cancel(true) may interrupt the download, and a cancelled task never draws, even with a
        // bitmap already decoded.
        if (oldTask instanceof LoadPosterTask) {
            ((LoadPosterTask) oldTask).cancel(true);
        }

        if (posterUrl != null && !posterUrl.isEmpty()) {
            // String.hashCode is fixed, so a URL maps to the same file on every run; a negative
            // hash gives a name such as "-12345.jpg".
            String fileName = String.valueOf(posterUrl.hashCode()) + ".jpg";
            File cacheFile = new File(cacheDir, fileName);
            
            // Check Memory Cache first
            Bitmap cachedBitmap = imageCache.get(posterUrl);
            // A recycled bitmap counts as a miss and is replaced from disk or network.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                holder.poster.setImageBitmap(cachedBitmap);
            } else if (cacheFile.exists()) {
                // Get from Disk synchronously for already cached items
                Bitmap diskBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                // A file that won't decode is deleted, so the next bind of this URL downloads it
                // again.
                if (diskBitmap != null) {
                    // Back into memory, so the next bind of this URL skips decoding.
                    imageCache.put(posterUrl, diskBitmap);
                    holder.poster.setImageBitmap(diskBitmap);
                } else {
                    cacheFile.delete();
                    holder.poster.setImageResource(R.drawable.ic_logo);
                }
            } else {
                // Download asynchronously and save to disk
                holder.poster.setImageResource(R.drawable.ic_logo); // Default placeholder
                // The view's tag lets the next bind cancel this task and lets onPostExecute check
                // the view still wants this poster.
                LoadPosterTask task = new LoadPosterTask(holder.poster, posterUrl, cacheFile);
                holder.poster.setTag(task);
                task.executeOnExecutor(executor, posterUrl);
            }
        } else {
            holder.poster.setImageResource(R.drawable.ic_logo);
        }

        // A layout without card_container gets the listeners on the whole row.
        View cardContainer = convertView.findViewById(R.id.card_container);
        if (cardContainer == null) cardContainer = convertView;

        // Set again on every bind, replacing the last ones, so each lambda holds this row's item
        // and holder.
        cardContainer.setOnClickListener(v -> {
            View overlay = holder.pressOverlay;
            overlay.setVisibility(View.VISIBLE);
            
            // The overlay shows for 100 ms first; the movie passed is the one bound when this
            // listener was set, even if the row is rebound meanwhile.
            v.postDelayed(() -> {
                overlay.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onMovieClick(item);
                }
            }, 100);
        });

        // Consuming the long press stops a click from following; the overlay stays until the touch
        // ends or focus leaves.
        cardContainer.setOnLongClickListener(v -> {
            View overlay = holder.pressOverlay;
            overlay.setVisibility(View.VISIBLE);
            return true;
        });

        // Returns false so the touch still reaches click and long-click handling.
        cardContainer.setOnTouchListener((v, event) -> {
            View overlay = holder.pressOverlay;
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                overlay.setVisibility(View.GONE);
            }
            return false;
        });

        // Returning false lets the view still turn center or Enter into a click.
        cardContainer.setOnKeyListener((v, keyCode, event) -> {
            View overlay = holder.pressOverlay;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                overlay.setVisibility(View.GONE);
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    overlay.setVisibility(View.VISIBLE);
                }
            }
            return false;
        });

        cardContainer.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // The focused card grows by 12% over 200 ms; losing focus animates it back.
                v.animate().scaleX(1.12f).scaleY(1.12f).setDuration(200).start();
                // Add a border/glow effect for TV focus. View.setForeground exists only from API
                // 23, so both the glow and the card's frame are applied only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.poster.setForeground(v.getContext().getDrawable(android.R.drawable.list_selector_background));
                    v.setForeground(v.getContext().getResources().getDrawable(R.drawable.poster_focus_border, null));
                }
            } else {

                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    v.setForeground(null);
                }
                // Also clears an overlay from a press whose release never arrived.
                View overlay = holder.pressOverlay;
                overlay.setVisibility(View.GONE);
            }
        });

        return convertView;
    }

    /**
     * Rounds to the nearest pixel: 12 dp at density 1.5 is 18 px, 16 dp at 2.625 is 42 px.
     */
    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * An inner class, so onPostExecute writes into this adapter's imageCache.
     */
    private class LoadPosterTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private String url;
        private File cacheFile;

        public LoadPosterTask(ImageView imageView, String url, File cacheFile) {
            this.imageView = imageView;
            this.url = url;
            this.cacheFile = cacheFile;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The execute argument; the url field holds the same string and serves as the
            // memory-cache key.
            String imageUrl = params[0];
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // A dead host fails after about 5 s to connect, and a stalled read after 5 s.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Halves each side, a quarter of the pixels: a 1000 by 1500 source decodes to 500
                // by 750.
                options.inSampleSize = 2; // Reduce memory usage for posters
                try (InputStream inputStream = connection.getInputStream()) {
                    // Returns null for data it cannot decode, and then nothing is saved.
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                } finally {
                    connection.disconnect();
                }
                
                // Save to Disk Cache, under a name of its own first and renamed once whole, so no
                // bind decodes a file that is cut short or still being written.
                if (bitmap != null && cacheFile != null) {
                    // The thread id keeps two tasks for the same URL on different pool threads
                    // from writing one temporary file.
                    File part = new File(cacheFile.getPath() + "." + Thread.currentThread().getId());
                    boolean whole;
                    try (FileOutputStream fos = new FileOutputStream(part)) {
                        whole = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.flush();
                    }
                    // On a failed compress or rename the part file goes and the final name is left
                    // as it was.
                    if (!whole || !part.renameTo(cacheFile)) part.delete();
                }
            } catch (Exception e) {
                // Only logged; a bitmap decoded before a disk-write error is still returned and
                // shown.
                e.printStackTrace();
            }
            // null leaves the placeholder in place.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // On the main thread, the bitmap is cached even if the view has moved on, but drawn
            // only while the view is still tagged with this task.
            if (bitmap != null && !isCancelled() && imageView != null) {
                imageCache.put(url, bitmap);
                if (imageView.getTag() == this) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
