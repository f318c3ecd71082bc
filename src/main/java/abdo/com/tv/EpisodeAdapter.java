/*
 * Shows each episode as a cell labelled with its number and turns taps, long presses, remote key
 * presses and focus changes into visual feedback through a press overlay. Each bind reads one
 * EpisodeItem from the list and installs fresh listeners that show or hide the overlay. A click
 * shows the overlay, then after 100 ms hides it and passes the item to the OnEpisodeClickListener.
 * The list is kept by reference and not copied, so whoever passes it in owns it.
 */
package abdo.com.tv;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    /**
     * EpisodesActivity passes its own episodesList here and clears and refills that same list on
     * each load.
     */
    private List<EpisodeItem> items;
    /**
     * May be null; a click then only flashes the overlay.
     */
    private OnEpisodeClickListener listener;

    public interface OnEpisodeClickListener {
        void onEpisodeClick(EpisodeItem item);
    }

    public EpisodeAdapter(List<EpisodeItem> items, OnEpisodeClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the cell itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Caches the label and overlay views so that binding does not search the layout each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNumber;
        View pressOverlay;

        ViewHolder(View v) {
            super(v);
            tvNumber = v.findViewById(R.id.episode_number);
            pressOverlay = v.findViewById(R.id.press_overlay);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder h, int i) {
        EpisodeItem item = items.get(i);

        // The label is a fixed prefix followed by the number, so episode 7 shows the prefix and 7,
        // and a placeholder item with number 0 shows 0.
        h.tvNumber.setText("ح " + item.getEpisodeNum());
        h.tvNumber.setTypeface(FontHelper.getCairoBold());

        // Listeners are replaced on every bind so that each one captures the item this recycled
        // holder now shows.
        h.itemView.setOnClickListener(v -> {
            h.pressOverlay.setVisibility(View.VISIBLE);
            // The 100 ms delay lets the overlay be seen before the listener runs, and that
            // listener may start another screen.
            v.postDelayed(() -> {
                h.pressOverlay.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onEpisodeClick(item);
                }
            }, 100);
        });

        // Returning true consumes the long press so no click follows; the overlay then stays until
        // touch up, cancel, key up or focus loss hides it.
        h.itemView.setOnLongClickListener(v -> {
            h.pressOverlay.setVisibility(View.VISIBLE);
            return true;
        });

        // Returns false so the view's own click and long-click detection still gets every event;
        // this only hides the overlay when a gesture ends.
        h.itemView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                h.pressOverlay.setVisibility(View.GONE);
            }
            return false;
        });

        // For remotes and keyboards: key down on center or enter shows the overlay and any key up
        // hides it; returning false lets the view still turn the key into a click.
        h.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                h.pressOverlay.setVisibility(View.GONE);
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    h.pressOverlay.setVisibility(View.VISIBLE);
                }
            }
            return false;
        });

        // Grows the focused cell by 5% over 200 ms and shrinks it back on blur, also hiding any
        // overlay a long press left behind.
        h.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).start();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                h.pressOverlay.setVisibility(View.GONE);
            }
        });

        // A recycled holder may still show the overlay from its previous item, so each bind starts
        // with it hidden.
        h.pressOverlay.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
