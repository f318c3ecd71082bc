/*
 * Binds a list of MatchItem objects to item_match rows. Each bind fills the team, championship,
 * commentator and channel texts with fallbacks, then chooses the time badge and score from the
 * status, then starts loadLogo for both team logos. loadLogo tags each ImageView with its URL
 * before any lookup, and LoadLogoTask checks that tag before drawing, so reused rows don't show a
 * logo from an earlier row. Touch, long-press, key and focus listeners show and hide a press
 * overlay, and a click calls the listener after a 100 ms highlight.
 */
package abdo.com.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
 * Match list adapter. Logos come from the memory map, then from files in cache/match_logos, then
 * from the network on a 4-thread pool that all match adapters share.
 */
public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.ViewHolder> {

    private Context context;
    private List<MatchItem> items;
    private OnMatchClickListener listener;
    /**
     * Each adapter has its own memory cache. It is read and written only on the main thread, in
     * bind and in onPostExecute, so it needs no locking.
     */
    private Map<String, Bitmap> imageCache;
    /**
     * Unlike the memory map, the files stay on disk, so other adapters and later launches reuse
     * them.
     */
    private File cacheDir;
    /**
     * Allows at most 4 logo downloads at once. One pool serves every adapter, so a new screen
     * starts no new threads.
     */
    private static final Executor executor = Executors.newFixedThreadPool(4);

    public interface OnMatchClickListener {
        void onMatchClick(MatchItem item);
    }

    /**
     * Keeps the given list rather than a copy of it, so getItemCount and bind read whatever that
     * list holds at the time.
     */
    public MatchAdapter(Context context, List<MatchItem> items, OnMatchClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.imageCache = new HashMap<>();
        this.cacheDir = new File(context.getCacheDir(), "match_logos");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_match, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are reused, so each bind sets every piece of row state again: texts, placeholder
        // logos, badge background, score visibility and the overlay.
        MatchItem item = items.get(position);

        holder.tvTeam1.setText(item.getTeam1() != null ? item.getTeam1() : "---");
        holder.tvTeam2.setText(item.getTeam2() != null ? item.getTeam2() : "---");
        holder.tvChampionship.setText(item.getChampionship() != null ? item.getChampionship() : "");

        // المعلق والقناة مع معالجة القيم الفارغة
        String commentator = item.getCommentator();
        // The text "null" in any letter case counts as missing, just like a null or empty value.
        if (commentator == null || commentator.isEmpty() || commentator.equalsIgnoreCase("null")) {
            holder.tvCommentator.setText("غير معروف");
        } else {
            holder.tvCommentator.setText(commentator);
        }

        String channel = item.getChannel();
        if (channel == null || channel.isEmpty() || channel.equalsIgnoreCase("null")) {
            holder.tvChannel.setText("لم يحدد");
        } else {
            holder.tvChannel.setText(channel);
        }

        // صورة افتراضية قبل تحميل اللوجوات
        holder.logoTeam1.setImageResource(R.drawable.ic_logo);
        holder.logoTeam2.setImageResource(R.drawable.ic_logo);

        // تحميل اللوجوات
        loadLogo(item.getLogo1(), holder.logoTeam1);
        loadLogo(item.getLogo2(), holder.logoTeam2);

        // تنسيق الحالة والنتيجة
        String status = item.getStatus();
        String time = item.getTime() != null ? item.getTime() : "---";

        // "live" shows a fixed label in place of the time. "finished" shows the time on its own
        // badge. Any other status, null included, shows the time in the accent colour with no
        // badge. A score shows only when both parts exist, for example "2" and "1" give "2 - 1".
        if ("live".equals(status)) {
            holder.tvTime.setBackgroundResource(R.drawable.badge_live);
            holder.tvTime.setTextColor(Color.WHITE);
            holder.tvTime.setText("جارية الآن");

            String score1 = item.getScore1();
            String score2 = item.getScore2();
            if (score1 != null && score2 != null) {
                holder.tvScore.setVisibility(View.VISIBLE);
                holder.tvScore.setText(score1 + " - " + score2);
            } else {
                holder.tvScore.setVisibility(View.GONE);
            }

        } else if ("finished".equals(status)) {
            holder.tvTime.setBackgroundResource(R.drawable.badge_finished);
            holder.tvTime.setTextColor(Color.WHITE);
            holder.tvTime.setText(time);

            String score1 = item.getScore1();
            String score2 = item.getScore2();
            if (score1 != null && score2 != null) {
                holder.tvScore.setVisibility(View.VISIBLE);
                holder.tvScore.setText(score1 + " - " + score2);
            } else {
                holder.tvScore.setVisibility(View.GONE);
            }

        } else {
            // Clears a badge that a reused row may still have from an earlier live or finished
            // match.
            holder.tvTime.setBackgroundResource(0);
            holder.tvTime.setTextColor(context.getResources().getColor(R.color.accent_color));
            holder.tvTime.setText(time);
            holder.tvScore.setVisibility(View.GONE);
        }

        // ==== التعامل مع الضغط والإلغاء ====
        holder.itemView.setOnClickListener(v -> {
            holder.pressOverlay.setVisibility(View.VISIBLE);
            v.postDelayed(() -> {
                holder.pressOverlay.setVisibility(View.GONE);
                if(listener != null) listener.onMatchClick(item);
            }, 100); // وقت الإضاءة قبل فتح التفاصيل
        });

        // Returning true consumes the long press, so no click follows it and the overlay stays
        // until touch up or cancel.
        holder.itemView.setOnLongClickListener(v -> {
            holder.pressOverlay.setVisibility(View.VISIBLE);
            return true;
        });

        // Returns false so that click and long-click handling still receive the touch events.
        holder.itemView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                holder.pressOverlay.setVisibility(View.GONE);
            }
            return false;
        });

        // Returns false so that DPAD_CENTER and ENTER still produce the normal click after the
        // overlay lights up.
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                holder.pressOverlay.setVisibility(View.GONE);
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                holder.pressOverlay.setVisibility(View.VISIBLE);
            }
            return false;
        });

        // تكبير العنصر عند التركيز
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(200).start();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                holder.pressOverlay.setVisibility(View.GONE);
            }
        });

        // Starts each bound row with the overlay hidden.
        holder.pressOverlay.setVisibility(View.GONE);
    }

    private void loadLogo(String url, ImageView imageView) {
        // The view remembers the URL it shows now, so a late download for its previous row is
        // not drawn on it.
        imageView.setTag(url);
        // The tag is set before this early return, so for a row with no URL the tag is null and
        // any older download for this view fails the equals check in onPostExecute.
        if (url == null || url.isEmpty()) return;

        // The file name comes from the URL's hash code, which may be negative, for example
        // "-12345.png".
        String fileName = String.valueOf(url.hashCode()) + ".png";
        File cacheFile = new File(cacheDir, fileName);

        // A memory hit needs no decoding and no file access.
        Bitmap cached = imageCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        // A file that exists but fails to decode is deleted and the logo downloaded again.
        if (cacheFile.exists()) {
            Bitmap cachedBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (cachedBitmap != null) {
                imageCache.put(url, cachedBitmap);
                imageView.setImageBitmap(cachedBitmap);
                return;
            }
            cacheFile.delete();
        }

        // تحميل في خلفية منفصلة مع Executor
        new LoadLogoTask(imageView, url, cacheFile).executeOnExecutor(executor, url);
    }

    /**
     * Runs doInBackground on the shared pool and onPostExecute on the main thread. It keeps its
     * own copy of the URL so it can compare it with the view's tag at the end.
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
                // urls[0] is the same URL passed to the constructor.
                URL imageUrl = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();

                // تقليل حجم الصورة لتحسين الأداء
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves each side, so a 200×200 logo decodes to 100×100, a
                // quarter of the pixels.
                options.inSampleSize = 2; // تقليل الحجم 2 مرات

                try (InputStream input = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                } finally {
                    conn.disconnect();
                }

                // The cache file stores the already halved bitmap, so later loads from disk need
                // no sampling. PNG is lossless, and Android ignores the quality value of 80 for
                // it.
                if (bitmap != null && cacheFile != null) {
                    // Written under a name of its own and renamed once whole, so two rows with the
                    // same logo never write one file and no bind decodes a part.
                    File part = new File(cacheFile.getPath() + "." + Thread.currentThread().getId());
                    boolean whole;
                    try (FileOutputStream fos = new FileOutputStream(part)) {
                        whole = bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                        fos.flush();
                    }
                    // When compression or renaming fails, the partial file is removed and no cache
                    // file exists, so a later bind downloads the logo again.
                    if (!whole || !part.renameTo(cacheFile)) part.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Only successful, uncancelled results are cached, and shown only while the view still
            // wants this URL. Failures return null and leave the placeholder.
            if (bitmap != null && !isCancelled()) {
                // The result is cached under the URL even when the view has moved on, so later
                // binds of the same logo get a memory hit.
                imageCache.put(url, bitmap);
                if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up every row view once, when the holder is created, so binds only set values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView logoTeam1, logoTeam2, logoChampionship, iconMic;
        TextView tvTeam1, tvTeam2, tvTime, tvScore, tvChampionship, tvCommentator, tvChannel;
        View pressOverlay;

        ViewHolder(View itemView) {
            super(itemView);
            logoTeam1 = itemView.findViewById(R.id.logo_team1);
            logoTeam2 = itemView.findViewById(R.id.logo_team2);
            logoChampionship = itemView.findViewById(R.id.logo_championship);
            iconMic = itemView.findViewById(R.id.icon_mic);
            tvTeam1 = itemView.findViewById(R.id.tv_team1);
            tvTeam2 = itemView.findViewById(R.id.tv_team2);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvScore = itemView.findViewById(R.id.tv_score);
            tvChampionship = itemView.findViewById(R.id.tv_championship);
            tvCommentator = itemView.findViewById(R.id.tv_commentator);
            tvChannel = itemView.findViewById(R.id.tv_channel);
            pressOverlay = itemView.findViewById(R.id.press_overlay);
        }
    }
}
