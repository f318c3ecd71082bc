/*
 * Binds ChannelItem rows into a grid, showing each channel's name and logo and reporting clicks
 * with the same 100 ms press-overlay flow as the category list. A logo is looked up first in this
 * adapter's in-memory map keyed by URL. Next comes a PNG file under the app cache's channel_logos
 * folder, named after the URL's hash. Only then is it downloaded by a LoadLogoTask on the shared
 * pool. The ImageView's tag records which task owns it, so a recycled row cancels its old download
 * and a late result lands only in a view that still wants it. The memory map is used only from
 * getView and onPostExecute, both on the main thread.
 */
package abdo.com.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Adapter for ChannelsActivity grid (uses ChannelItem and item_channel layout)
 */
public class ChannelAdapter extends BaseAdapter {
    private Context context;
    private List<ChannelItem> channelList;
    private OnChannelClickListener listener;
    /**
     * One map per adapter instance, so each new adapter starts empty and refills from disk;
     * entries are never removed.
     */
    private Map<String, Bitmap> imageCache;
    /**
     * At most 6 logo downloads run at once. The pool is shared by every adapter, so a reload,
     * which builds a new adapter, starts no new threads.
     */
    private static final Executor executor = Executors.newFixedThreadPool(6);
    private File cacheDir;

    public interface OnChannelClickListener {
        void onChannelClick(ChannelItem channel);
    }

    public ChannelAdapter(Context context, List<ChannelItem> channelList, OnChannelClickListener listener) {
        this.context = context;
        this.channelList = channelList;
        this.listener = listener;
        this.imageCache = new HashMap<>();
        // Created once here; later reads and writes assume the folder exists.
        this.cacheDir = new File(context.getCacheDir(), "channel_logos");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    @Override
    public int getCount() { return channelList.size(); }

    @Override
    public Object getItem(int position) { return channelList.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false);
            holder = new ViewHolder();
            holder.logo = convertView.findViewById(R.id.channel_logo);
            holder.name = convertView.findViewById(R.id.channel_name);
            
            holder.name.setTypeface(FontHelper.getCairoBold());
            
            holder.pressOverlay = convertView.findViewById(R.id.press_overlay);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChannelItem item = channelList.get(position);
        holder.name.setText(item.getName());
        
        holder.pressOverlay.setVisibility(View.GONE);

        String logo = item.getLogo();
        if (logo != null && !logo.isEmpty()) {
            // The name depends only on the URL, so every adapter and every run finds the same file
            // for the same logo; a negative hash gives a name such as "-123.png".
            String fileName = String.valueOf(logo.hashCode()) + ".png";
            File cacheFile = new File(cacheDir, fileName);

            // The view's previous task is cancelled on any path this bind takes, since it was
            // fetching the logo of the channel the row showed before.
            Object oldTask = holder.logo.getTag();
            if (oldTask instanceof LoadLogoTask) {
                ((LoadLogoTask) oldTask).cancel(true);
            }

            Bitmap cachedBitmap = imageCache.get(logo);
            // A memory hit needs no disk or network access.
            if (cachedBitmap != null) {
                holder.logo.setImageBitmap(cachedBitmap);
            } else if (cacheFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                if (bitmap != null) {
                    imageCache.put(logo, bitmap);
                    holder.logo.setImageBitmap(bitmap);
                } else {
                    // A file that won't decode is dropped, so the next bind downloads it again.
                    cacheFile.delete();
                    holder.logo.setImageResource(R.drawable.ic_logo);
                }
            } else {
                // The placeholder shows until the download finishes and onPostExecute replaces it.
                holder.logo.setImageResource(R.drawable.ic_logo);
                LoadLogoTask task = new LoadLogoTask(holder.logo, logo, cacheFile);
                holder.logo.setTag(task);
                task.executeOnExecutor(executor, logo);
            }
        } else {
            // Channels without a logo show the placeholder, and a download still pending for the
            // row's previous channel no longer owns the view.
            holder.logo.setTag(null);
            holder.logo.setImageResource(R.drawable.ic_logo);
        }

        // Rows without a card_main child get no click, key or focus handling at all.
        View clickTarget = convertView.findViewById(R.id.card_main);
        if (clickTarget != null) {
            final View overlay = holder.pressOverlay;

            clickTarget.setOnClickListener(v -> {
                overlay.setVisibility(View.VISIBLE);
                v.postDelayed(() -> {
                    overlay.setVisibility(View.GONE);
                    // The listener is read at click time; if it is null, the click only flashes
                    // the overlay.
                    if (listener != null) {
                        listener.onChannelClick(item);
                    }
                }, 100);
            });
            
            clickTarget.setOnLongClickListener(v -> {
                overlay.setVisibility(View.VISIBLE);
                return true; 
            });
            
            clickTarget.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP 
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    overlay.setVisibility(View.GONE);
                }
                return false;
            });
            
            // Key-down Center/Enter shows the overlay and key-up hides it; returning false leaves
            // the click itself to the view.
            clickTarget.setOnKeyListener((v, keyCode, event) -> {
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

            clickTarget.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).start();
                } else {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
                    overlay.setVisibility(View.GONE);
                }
            });
        }

        return convertView;
    }

    /**
     * Downloads one logo, stores it on disk and hands it to the main thread. The constructor's url
     * is the memory-cache key and the executed argument is the URL fetched; getView passes the
     * same string to both.
     */
    private class LoadLogoTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private String url;
        private File cacheFile;

        public LoadLogoTask(ImageView imageView, String url, File cacheFile) {
            this.imageView = imageView;
            this.url = url;
            this.cacheFile = cacheFile;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                URL fetchUrl = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) fetchUrl.openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.connect();

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half width and half height, a quarter of the pixels: a 200×200 logo
                // becomes 100×100 in memory and in the cached file.
                options.inSampleSize = 2;
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                } finally {
                    connection.disconnect();
                }

                if (bitmap != null && cacheFile != null) {
                    // Written under a name of its own and renamed once whole, so no bind decodes
                    // a file that is cut short or still being written.
                    File part = new File(cacheFile.getPath() + "." + Thread.currentThread().getId());
                    boolean whole;
                    try (FileOutputStream fos = new FileOutputStream(part)) {
                        // PNG is lossless, so the quality argument has no effect; a false return
                        // means the written file is not usable.
                        whole = bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                        fos.flush();
                    }
                    // A failed compress or rename discards the temp file, leaving the cache file
                    // to a later download.
                    if (!whole || !part.renameTo(cacheFile)) part.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failure after decoding, such as a disk write error, still leaves bitmap set, so it
            // is returned and shown even though it was not stored.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A cancelled task's result is dropped. Otherwise the result is cached in memory even
            // if its view has moved on, so the next bind of that channel needs no download.
            if (result != null && !isCancelled()) {
                imageCache.put(url, result);
                // Only the task still recorded in the view's tag may set the image; a later bind
                // has replaced or cleared that tag.
                if (imageView.getTag() == this) {
                    imageView.setImageBitmap(result);
                }
            }
        }
    }

    static class ViewHolder {
        ImageView logo;
        TextView name;
        View pressOverlay;
    }
}
