/*
 * Binds a list of PackageItem entries to named logo cards in grid or list form and hands the
 * chosen item to an optional listener. getView drops a recycled row inflated for the other mode
 * and reuses the rest through ViewHolder. Each logo comes from a per-adapter map, a PNG file under
 * the app's cache directory, or a download task tagged on the logo view. Finished downloads fill
 * both caches and draw only into a view still tagged with their task, while touch, key and focus
 * listeners drive a press overlay and a small focus zoom.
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
 * Same memory, disk, then network lookup as MovieAdapter, but logos stay full size as PNG with
 * four download threads that all adapters share. Each row is inflated from the grid or list
 * layout depending on isGridView.
 */
public class PackageAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list itself; getCount and getView read it on every call.
     */
    private List<PackageItem> packageList;
    /**
     * Picks the row layout; a row inflated under one value is never reused under the other.
     */
    private boolean isGridView;
    private OnPackageClickListener listener;
    /**
     * A plain map with no size limit; nothing here removes entries, so each decoded logo stays for
     * as long as the adapter lives.
     */
    private Map<String, Bitmap> imageCache;
    /**
     * One folder for every PackageAdapter, apart from the posters' folder.
     */
    private File cacheDir;
    private static final Executor executor = Executors.newFixedThreadPool(4);

    public interface OnPackageClickListener {
        void onPackageClick(PackageItem packageItem);
    }

    public PackageAdapter(Context context, List<PackageItem> packageList, boolean isGridView) {
        this(context, packageList, isGridView, null);
    }

    public PackageAdapter(Context context, List<PackageItem> packageList, boolean isGridView, OnPackageClickListener listener) {
        this.context = context;
        this.packageList = packageList;
        this.isGridView = isGridView;
        this.listener = listener;
        this.imageCache = new HashMap<>();
        this.cacheDir = new File(context.getCacheDir(), "image_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public void setOnPackageClickListener(OnPackageClickListener listener) {
        this.listener = listener;
    }

    /**
     * notifyDataSetChanged rebinds the visible rows, and the mode check in getView inflates the
     * new layout for each.
     */
    public void setGridView(boolean isGridView) {
        this.isGridView = isGridView;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return packageList.size();
    }

    @Override
    public Object getItem(int position) {
        return packageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id follows the row, not the package.
        return position;
    }

    /**
     * Kept as the row's plain tag; the mode sits under the keyed tag tag_grid_mode, so neither
     * overwrites the other.
     */
    static class ViewHolder {
        ImageView logo;
        TextView name;
        View pressOverlay;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView != null) {
            // A missing mode tag counts as a mismatch too: after setGridView(true), a recycled
            // list row is dropped and a grid row inflated.
            Boolean taggedMode = (Boolean) convertView.getTag(R.id.tag_grid_mode);
            if (taggedMode == null || taggedMode != isGridView) {
                convertView = null;
            }
        }

        if (convertView == null) {
            int layoutRes = isGridView ? R.layout.item_package : R.layout.item_package_list;
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            convertView.setTag(R.id.tag_grid_mode, isGridView);
            holder = new ViewHolder();
            holder.logo = convertView.findViewById(R.id.package_logo);
            holder.name = convertView.findViewById(R.id.package_name);
            // Set only at inflation, since a recycled row keeps its typeface.
            holder.name.setTypeface(FontHelper.getCairoBold());
            holder.pressOverlay = convertView.findViewById(R.id.press_overlay);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PackageItem item = packageList.get(position);
        holder.name.setText(item.getName());

        // Reset press overlay state before binding
        holder.pressOverlay.setVisibility(View.GONE);

        // Cancel previous task
        Object oldTask = holder.logo.getTag();
        // cancel(true) may interrupt the download, and a cancelled task never draws its logo.
        if (oldTask instanceof LoadImageTask) {
            ((LoadImageTask) oldTask).cancel(true);
        }

        String logoUrl = item.getLogo();
        if (logoUrl != null && !logoUrl.isEmpty()) {
            // String.hashCode is fixed, so a URL maps to the same file on every run; a negative
            // hash gives a name such as "-12345.png".
            String fileName = String.valueOf(logoUrl.hashCode()) + ".png";
            File cacheFile = new File(cacheDir, fileName);

            Bitmap cachedBitmap = imageCache.get(logoUrl);
            // A recycled bitmap counts as a miss; the disk or network copy then replaces it in the
            // map.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                holder.logo.setImageBitmap(cachedBitmap);
            } else if (cacheFile.exists()) {
                Bitmap diskBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                // An undecodable file is deleted, so the next bind of this URL downloads it again.
                if (diskBitmap != null) {
                    imageCache.put(logoUrl, diskBitmap);
                    holder.logo.setImageBitmap(diskBitmap);
                } else {
                    cacheFile.delete();
                    holder.logo.setImageResource(R.drawable.ic_logo);
                }
            } else {
                holder.logo.setImageResource(R.drawable.ic_logo);
                // The tag lets the next bind of this view cancel the task and lets onPostExecute
                // check the logo is still wanted.
                LoadImageTask task = new LoadImageTask(holder.logo, logoUrl, cacheFile);
                holder.logo.setTag(task);
                task.executeOnExecutor(executor, logoUrl);
            }
        } else {
            holder.logo.setImageResource(R.drawable.ic_logo);
        }

        // Setup item click listener
        View cardMain = convertView.findViewById(R.id.card_main);
        // Without card_main the listeners go on the whole row.
        if (cardMain == null) cardMain = convertView;

        // Set again on every bind, so the lambdas hold this row's item and holder.
        cardMain.setOnClickListener(v -> {
            View overlay = holder.pressOverlay;
            overlay.setVisibility(View.VISIBLE);

            // The overlay shows for 100 ms first; the item passed is the one bound when this
            // listener was set, even if the row is rebound meanwhile.
            v.postDelayed(() -> {
                overlay.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onPackageClick(item);
                }
            }, 100);
        });

        // Consuming the long press stops a click from following; the overlay stays until the touch
        // ends or focus leaves.
        cardMain.setOnLongClickListener(v -> {
            View overlay = holder.pressOverlay;
            overlay.setVisibility(View.VISIBLE);
            return true;
        });

        // Returns false so the touch still reaches click and long-click handling.
        cardMain.setOnTouchListener((v, event) -> {
            View overlay = holder.pressOverlay;
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                overlay.setVisibility(View.GONE);
            }
            return false;
        });

        // Center or Enter down shows the overlay and any key up hides it; returning false lets the
        // view still make the click.
        cardMain.setOnKeyListener((v, keyCode, event) -> {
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

        cardMain.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // A 5% zoom over 200 ms, with no foreground change.
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).start();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                View overlay = holder.pressOverlay;
                // Also clears an overlay from a press whose release never arrived.
                overlay.setVisibility(View.GONE);
            }
        });

        return convertView;
    }

    /**
     * An inner class, so onPostExecute writes into this adapter's map.
     */
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private String url;
        private File cacheFile;

        public LoadImageTask(ImageView imageView, String url, File cacheFile) {
            this.imageView = imageView;
            this.url = url;
            this.cacheFile = cacheFile;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String imageUrl = params[0];
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Full size: a 512 by 512 logo at 4 bytes a pixel takes 1 MiB.
                options.inSampleSize = 1;
                try (InputStream inputStream = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                } finally {
                    connection.disconnect();
                }
                
                // Save to Disk Cache, under a name of its own first and renamed once whole, so no
                // bind decodes a file that is cut short or still being written.
                if (bitmap != null && cacheFile != null) {
                    // The thread id keeps parallel tasks for one URL from sharing a temporary
                    // file.
                    File part = new File(cacheFile.getPath() + "." + Thread.currentThread().getId());
                    boolean whole;
                    try (FileOutputStream fos = new FileOutputStream(part)) {
                        // PNG is lossless, so the quality value has no effect, and transparency is
                        // kept.
                        whole = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                    }
                    // On a failed compress or rename the part file goes and the final name is left
                    // as it was.
                    if (!whole || !part.renameTo(cacheFile)) part.delete();
                }
            } catch (Exception e) {
                // Only logged; a logo decoded before a disk-write error is still returned and
                // shown.
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // On the main thread, the logo is cached for later binds but drawn only if this view
            // is still tagged with this task.
            if (bitmap != null && !isCancelled() && imageView != null) {
                imageCache.put(url, bitmap);
                if (imageView.getTag() == this) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
