/*
 * Binds search results into a grid of poster cards and opens the matching screen when a card is
 * clicked. getView sizes each poster to a 2:3 box from the grid width. It then looks the poster up
 * in the memory cache, then in the disk cache, and only then starts a LoadPosterTask on the shared
 * pool. Each ImageView's tag holds its latest task, so rebinding a recycled cell cancels the old
 * download, and a late result only reaches the view still waiting for it. The press overlay is
 * shown and hidden by click, long-press, touch, key and focus listeners, which are set again on
 * every bind.
 */
package abdo.com.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Grid adapter for search results. Decoded posters are kept in memory by URL and on disk under the
 * app cache, and downloads run on a fixed pool of six threads that all adapters share.
 */
public class SearchResultAdapter extends BaseAdapter {
    /**
     * Kept by reference, not copied; updateList swaps it and getCount/getItem read it directly.
     */
    private List<MovieItem> itemList;
    private Context context;
    private String serverUrl;
    
    /**
     * One cache per adapter instance, keyed by the full poster URL; the disk folder is what
     * outlives the adapter.
     */
    private LruCache<String, Bitmap> imageCache;
    private File cacheDir;
    private static final Executor executor = Executors.newFixedThreadPool(6);
    
    public SearchResultAdapter(Context context, List<MovieItem> itemList, String serverUrl) {
        this.context = context;
        this.itemList = itemList;
        this.serverUrl = serverUrl;
        // Holds at most an eighth of the heap, counted in KiB; the least recently used posters go
        // first.
        this.imageCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
        // Shared by every adapter of the app, since the folder name is fixed under the context's
        // cache directory.
        this.cacheDir = new File(context.getCacheDir(), "search_posters");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }
    
    /**
     * The new list replaces the old reference, and notifyDataSetChanged makes the grid call
     * getView again for the visible cells.
     */
    public void updateList(List<MovieItem> newList) {
        this.itemList = newList;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return itemList.size();
    }
    
    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }
    
    /**
     * Positions serve as ids, so an id names a slot rather than a movie and changes meaning after
     * updateList.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // A new cell is inflated and its views looked up once; recycled cells reuse the ViewHolder
        // stored in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_movie, parent, false);
            holder = new ViewHolder();
            holder.poster = convertView.findViewById(R.id.movie_poster);
            holder.pressOverlay = convertView.findViewById(R.id.press_overlay);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.poster.setClipToOutline(true);
                holder.poster.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The radius is converted on every outline request, so the corner stays
                        // 16dp at any screen density.
                        int cornerRadius = dpToPx(16);
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                    }
                });
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final MovieItem item = itemList.get(position);
        String posterUrl = item.getPoster();
        
        // A recycled cell may still show the overlay from an earlier press, so it is hidden before
        // binding.
        holder.pressOverlay.setVisibility(View.GONE);
        
        ViewGroup.LayoutParams params = holder.poster.getLayoutParams();
        // Height is set to 1.5 times the width minus 12dp of spacing; e.g. a 1200px grid with 5
        // columns at density 2 gives 240 − 24 = 216px wide and 324px high. A grid not yet measured
        // (width 0) keeps the layout height.
        if (parent instanceof GridView) {
            GridView gridView = (GridView) parent;
            int parentWidth = gridView.getWidth();
            int numColumns = gridView.getNumColumns();
            if (parentWidth > 0 && numColumns > 0) {
                int columnWidth = parentWidth / numColumns;
                int itemWidth = columnWidth - dpToPx(12);
                if (itemWidth > 0) {
                    int itemHeight = (int)(itemWidth * 1.5);
                    params.height = itemHeight;
                    holder.poster.setLayoutParams(params);
                }
            }
        }
        
        // The tag holds the last download started for this ImageView; cancelling it stops a
        // recycled cell's old poster from arriving after the new one.
        Object tag = holder.poster.getTag();
        if (tag instanceof LoadPosterTask) {
            ((LoadPosterTask) tag).cancel(true);
        }
        
        if (posterUrl != null && !posterUrl.isEmpty()) {
            // The file name depends only on the URL's hashCode, so the same URL maps to the same
            // file across adapters and app runs.
            String cacheFileName = String.valueOf(posterUrl.hashCode()) + ".png";
            File cacheFile = new File(cacheDir, cacheFileName);
            
            Bitmap cachedBitmap = imageCache.get(posterUrl);
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                holder.poster.setImageBitmap(cachedBitmap);
            } else if (cacheFile.exists()) {
                Bitmap fileBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                if (fileBitmap != null) {
                    imageCache.put(posterUrl, fileBitmap);
                    holder.poster.setImageBitmap(fileBitmap);
                } else {
                    // An unreadable cache file shows the logo and is deleted, so the next bind
                    // downloads it again.
                    cacheFile.delete();
                    holder.poster.setImageResource(R.drawable.ic_logo);
                }
            } else {
                // The logo stays as a placeholder until the task finishes; the tag is set before
                // starting so onPostExecute can check it is still current.
                holder.poster.setImageResource(R.drawable.ic_logo);
                LoadPosterTask task = new LoadPosterTask(holder.poster, posterUrl, cacheFile);
                holder.poster.setTag(task);
                task.executeOnExecutor(executor, posterUrl);
            }
        } else {
            holder.poster.setImageResource(R.drawable.ic_logo);
        }
        
        View cardContainer = convertView.findViewById(R.id.card_container);
        if (cardContainer == null) cardContainer = convertView;
        
        final View overlay = holder.pressOverlay;
        
        // Listeners are replaced on every bind so they capture this position's item, not one from
        // the cell's earlier use.
        cardContainer.setOnClickListener(v -> {
            overlay.setVisibility(View.VISIBLE);
            // The 100ms delay lets the overlay flash before navigation; the item fields are read
            // inside the delayed action.
            v.postDelayed(() -> {
                overlay.setVisibility(View.GONE);
            
                String itemId = item.getId();
                String itemName = item.getName();
                String itemType = item.getType();
                String itemPoster = item.getPoster();
                
                // Series open the episode list directly; every other type goes to the player, or
                // to the ad screen first when ads are on.
                if ("series".equals(itemType)) {
                    Intent intent = new Intent(context, EpisodesActivity.class);
                    intent.putExtra("series_id", itemId);
                    intent.putExtra("series_name", itemName);
                    intent.putExtra("server_url", serverUrl);
                    intent.putExtra("poster_url", itemPoster);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    // The ads flag is read on a new thread and the Intent is built back on the UI
                    // thread, which needs context to be an Activity or this cast throws.
                    new Thread(() -> {
                        boolean adsEnabled = AdsHelper.isAdsEnabled();
                        ((Activity) context).runOnUiThread(() -> {
                            Intent intent;
                            if (adsEnabled) {
                                intent = new Intent(context, AdActivity.class);
                            } else {
                                intent = new Intent(context, PlayerActivity.class);
                            }
                            intent.putExtra("stream_id", itemId);
                            intent.putExtra("channel_name", itemName);
                            intent.putExtra("server_url", serverUrl);
                            intent.putExtra("is_movie", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        });
                    }).start();
                }
            }, 100);
        });
        
        // Returning true consumes the long press, so no click follows it; the overlay is cleared
        // by the touch listener on release.
        cardContainer.setOnLongClickListener(v -> {
            overlay.setVisibility(View.VISIBLE);
            return true;
        });
        
        // Returning false leaves the event to the view, so clicks and long presses still fire
        // after this hides the overlay.
        cardContainer.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                overlay.setVisibility(View.GONE);
            }
            return false;
        });
        
        // Returning false keeps the default key handling, so DPAD center or Enter still performs
        // the click after the overlay is shown on key down.
        cardContainer.setOnKeyListener((v, keyCode, event) -> {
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

        // A focused card grows by 12% over 200ms; the border foreground needs API 23, so older
        // devices get only the scale.
        cardContainer.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.12f).scaleY(1.12f).setDuration(200).start();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    v.setForeground(v.getContext().getResources().getDrawable(
                        R.drawable.poster_focus_border, null));
                }
            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    v.setForeground(null);
                }
                overlay.setVisibility(View.GONE);
            }
        });
        
        return convertView;
    }
    
    /**
     * Downloads one poster, writes it to the disk cache, and hands it to the view only if the view
     * still belongs to this task.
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
            Bitmap bitmap = null;
            try {
                URL urlObj = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Sample size 2 halves each side, e.g. a 400×600 poster decodes to 200×300, a
                // quarter of the memory.
                options.inSampleSize = 2;
                // The connection is closed in finally whether decoding succeeds or throws.
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                } finally {
                    connection.disconnect();
                }
                
                if (bitmap != null && cacheFile != null) {
                    // Written under a name of its own and renamed once whole, so a cell bound to
                    // the same URL meanwhile never decodes a part.
                    File part = new File(cacheFile.getPath() + "." + Thread.currentThread().getId());
                    boolean whole;
                    try (FileOutputStream fos = new FileOutputStream(part)) {
                        whole = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.flush();
                    }
                    if (!whole || !part.renameTo(cacheFile)) part.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The bitmap goes into the memory cache even when the view has moved on, so the next
            // bind of that URL finds it.
            if (bitmap != null && !isCancelled() && imageView != null) {
                imageCache.put(url, bitmap);
                Object tag = imageView.getTag();
                // Only the task stored in the tag may set the image; an older task finishing late
                // for a recycled view is ignored.
                if (tag == this) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
    
    /**
     * Rounds to the nearest pixel, e.g. 12dp at density 1.5 gives 18px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
    
    /**
     * Caches the two looked-up views per cell so recycled cells skip findViewById.
     */
    static class ViewHolder {
        ImageView poster;
        View pressOverlay;
    }
}
