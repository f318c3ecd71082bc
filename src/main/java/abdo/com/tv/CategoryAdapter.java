/*
 * Binds a list of category names to recycled row views, each with a press overlay that gives quick
 * feedback for touch, long press, D-pad center/Enter and focus. A click shows the overlay, waits
 * 100 ms, hides it and then reports the name and position to the OnCategoryClickListener. That
 * listener may be given at construction or set later. All listeners are attached again on every
 * bind, so a recycled view reports the item it currently shows.
 */
package abdo.com.tv;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * محول البيانات (Adapter) المسؤول عن عرض قائمة التصنيفات
 */
public class CategoryAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list itself is kept; count and items are read from it on each call.
     */
    private List<String> categories;
    private OnCategoryClickListener listener;

    public interface OnCategoryClickListener {
        void onCategoryClick(String categoryName, int position);
    }

    public CategoryAdapter(Context context, List<String> categories) {
        this.context = context;
        this.categories = categories;
        this.listener = null;
    }

    public CategoryAdapter(Context context, List<String> categories, OnCategoryClickListener listener) {
        this.context = context;
        this.categories = categories;
        this.listener = listener;
    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new view gets its holder and font once; recycled views reuse the holder stored in
        // their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.category_name);
            
            // تطبيق خط Cairo على النص
            holder.name.setTypeface(FontHelper.getCairoBold());
            
            holder.pressOverlay = convertView.findViewById(R.id.press_overlay);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Text, overlay reset and listeners are all redone on each bind, because a recycled view
        // still carries the previous item's state and captured values.
        String category = categories.get(position);
        holder.name.setText(category);

        // إخفاء الطبقة في البداية
        holder.pressOverlay.setVisibility(View.GONE);

        // معالجة حالة الضغط (الاستجابة البصرية الفورية)
        final View overlay = holder.pressOverlay;
        // Try find the inner card by id if present; fallback to convertView
        View clickTarget = convertView.findViewById(R.id.card_category);
        // Without a card_category child, the whole row view takes the listeners.
        if (clickTarget == null) clickTarget = convertView;

        clickTarget.setOnClickListener(v -> {
            // إظهار الطبقة فوراً عند النقر
            overlay.setVisibility(View.VISIBLE);

            // Brief delay to show press effect before triggering action
            v.postDelayed(() -> {
                overlay.setVisibility(View.GONE);
                // The listener field is read when the delay ends, so a listener set after binding
                // still receives the click; with none set, the click only flashes the overlay.
                if (listener != null) {
                    listener.onCategoryClick(category, position);
                }
            }, 100);
        });

        // دعم الضغط الطويل
        clickTarget.setOnLongClickListener(v -> {
            overlay.setVisibility(View.VISIBLE);
            // Consuming the long press keeps a click from firing on release; the overlay stays
            // until touch up, cancel or focus loss.
            return true; // نعيد true لاستهلاك الحدث
        });

        // دعم الضغط المستمر للـ Touch
        clickTarget.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                overlay.setVisibility(View.GONE);
            }
            // Returning false leaves the event to the view's normal handling, so click and long
            // click still work.
            return false;
        });

        // دعم للأجهزة ذات لوحة المفاتيح/التلفاز: إظهار الطبقة عند الضغط على المفتاح
        clickTarget.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                overlay.setVisibility(View.GONE);
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    overlay.setVisibility(View.VISIBLE);
                }
            }
            // Not consumed, so Center/Enter still reaches the view's own click handling after the
            // overlay appears.
            return false;
        });

        // Visual feedback for focus (for TV D-pad users)
        clickTarget.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).start();
            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
                // Losing focus also hides any overlay left by a key press or long press.
                overlay.setVisibility(View.GONE);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView name;
        View pressOverlay;
    }
}
