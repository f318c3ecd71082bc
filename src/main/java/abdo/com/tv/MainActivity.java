/*
 * Shows the app's main screen with a three-tab navigation bar. Home swaps a new HomeFragment into
 * the fragment container, while Matches and Entertainment each start their own activity. selectTab
 * recolours the tabs, and onResume sets the highlight back to Home whenever this screen returns.
 * Back must be pressed twice within three seconds to exit. At startup a background thread asks
 * DialogHelper for dialog data, and the main thread shows that dialog only when DialogHelper
 * allows it.
 */
package abdo.com.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * Time in milliseconds of the back press that last showed the hint. It starts at 0, so the
     * first press is always far more than 3000 ms later and only warns.
     */
    private long lastBackPressed = 0;
    /**
     * A second back press sooner than this many milliseconds after the first one closes the app.
     */
    private static final long BACK_PRESS_INTERVAL = 3000;
    /**
     * Kept so the previous hint can be cancelled before a new one is shown or before exiting,
     * which stops toasts from stacking.
     */
    private Toast backToast;

    private LinearLayout navHome, navMatches, navEntertainment;
    private ImageView iconHome, iconMatches, iconEntertainment;
    private TextView textHome, textMatches, textEntertainment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FontHelper.init(this);
        setContentView(R.layout.activity_main);

        // تحميل الشاشة الرئيسية أول مرة
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new HomeFragment())
                .commit();

        // These lookups only find the views after setContentView above has inflated the layout.
        navHome = findViewById(R.id.nav_home);
        navMatches = findViewById(R.id.nav_matches);
        navEntertainment = findViewById(R.id.nav_entertainment);

        iconHome = findViewById(R.id.icon_home);
        iconMatches = findViewById(R.id.icon_matches);
        iconEntertainment = findViewById(R.id.icon_entertainment);

        textHome = findViewById(R.id.text_home);
        textMatches = findViewById(R.id.text_matches);
        textEntertainment = findViewById(R.id.text_entertainment);

        // الرئيسية: استبدال الفragment
        navHome.setOnClickListener(v -> {
            // Each tap builds a new HomeFragment and replaces whatever the container holds, even
            // when Home is already showing.
            selectTab("home");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new HomeFragment())
                    .commit();
        });

        // مباريات: فتح Activity
        navMatches.setOnClickListener(v -> {
            // The Matches highlight lasts only until this activity resumes, because onResume sets
            // the highlight back to Home.
            selectTab("matches");
            Intent intent = new Intent(MainActivity.this, MatchesActivity.class);
            startActivity(intent);
        });

        // ترفيه: فتح Activity
        navEntertainment.setOnClickListener(v -> {
            selectTab("entertainment");
            Intent intent = new Intent(MainActivity.this, EntertainmentActivity.class);
            startActivity(intent);
        });

        // Focus listeners serve D-pad navigation, where focus rather than touch shows the current
        // tab.
        applyNavFocus(navHome, iconHome, textHome);
        applyNavFocus(navMatches, iconMatches, textMatches);
        applyNavFocus(navEntertainment, iconEntertainment, textEntertainment);

        // إظهار الحوار المخصص إذا كان مفعلاً
        showCustomDialogFromJson();
    }

    /**
     * On focus gain the tab container, its icon and its label animate to 1.1 scale over 200 ms. On
     * focus loss they return to 1.0.
     */
    private void applyNavFocus(LinearLayout nav, ImageView icon, TextView text) {
        nav.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
                icon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
                text.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                icon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                text.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first launch and again on every return from the Matches or
        // Entertainment activity, so Home is the highlighted tab each time.
        selectTab("home");
    }

    /**
     * All three tabs are painted inactive first, then only the matching tab is painted active. Any
     * other string leaves every tab inactive.
     */
    private void selectTab(String tab) {
        int inactiveColor = getResources().getColor(R.color.text_sub);
        int activeColor = getResources().getColor(R.color.accent_color);

        iconHome.setColorFilter(inactiveColor);
        textHome.setTextColor(inactiveColor);
        iconMatches.setColorFilter(inactiveColor);
        textMatches.setTextColor(inactiveColor);
        iconEntertainment.setColorFilter(inactiveColor);
        textEntertainment.setTextColor(inactiveColor);

        switch (tab) {
            case "home":
                iconHome.setColorFilter(activeColor);
                textHome.setTextColor(activeColor);
                break;
            case "matches":
                iconMatches.setColorFilter(activeColor);
                textMatches.setTextColor(activeColor);
                break;
            case "entertainment":
                iconEntertainment.setColorFilter(activeColor);
                textEntertainment.setTextColor(activeColor);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms shows the hint and stores 10000. A press at 12500 gives
        // 2500, which is under 3000, so the app exits. A press at 14000 would give 4000 instead,
        // which shows a new hint and stores 14000.
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastBackPressed < BACK_PRESS_INTERVAL) {
            if (backToast != null) backToast.cancel();
            // finishAffinity closes this activity together with the activities below it in the
            // task that share its affinity.
            finishAffinity();
        } else {
            lastBackPressed = currentTime;
            if (backToast != null) backToast.cancel();
            backToast = Toast.makeText(this, "اضغط مرة أخرى للخروج", Toast.LENGTH_SHORT);
            backToast.show();
        }
    }

    /**
     * fetchDialog runs off the main thread. The result goes back through runOnUiThread, because
     * the dialog and its views may only be touched on the main thread. A null result shows
     * nothing.
     */
    private void showCustomDialogFromJson() {
        new Thread(() -> {
            DialogHelper.DialogInfo info = DialogHelper.fetchDialog();
            runOnUiThread(() -> {
                // A screen that was closed meanwhile has no window left for the dialog.
                if (info != null && !isFinishing() && !isDestroyed()
                        && DialogHelper.shouldShowDialog(this, info.showMode)) {
                    showDialog(info);
                }
            });
        }).start();
    }

    /**
     * The dialog is not cancelable, so Back and outside taps do not close it. Only the two buttons
     * close it, and both record the dialog as shown.
     */
    private void showDialog(DialogHelper.DialogInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_custom, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own background give the
        // dialog its visible shape.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageView iconView = dialogView.findViewById(R.id.dialog_icon);
        TextView titleView = dialogView.findViewById(R.id.dialog_title);
        TextView msgView = dialogView.findViewById(R.id.dialog_message);
        TextView btnPositive = dialogView.findViewById(R.id.btn_positive);
        TextView btnNegative = dialogView.findViewById(R.id.btn_negative);

        // The placeholder shows first and is replaced once the download decodes. On any exception,
        // or data that is no image, it stays.
        if (info.icon != null && !info.icon.isEmpty()) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.drawable.ic_logo);
            new Thread(() -> {
                try {
                    java.net.URL url = new java.net.URL(info.icon);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    android.graphics.Bitmap bitmap;
                    try (java.io.InputStream input = conn.getInputStream()) {
                        bitmap = android.graphics.BitmapFactory.decodeStream(input);
                    } finally {
                        conn.disconnect();
                    }
                    // The bitmap is set through runOnUiThread because this code runs on the
                    // download thread.
                    if (bitmap != null) runOnUiThread(() -> iconView.setImageBitmap(bitmap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }

        titleView.setText(info.title);
        msgView.setText(info.message);
        btnPositive.setText(info.positiveBtn);
        btnNegative.setText(info.negativeBtn);

        // تكبير الزر وإظهار إطار عند التركيز
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            // Both buttons share this listener. The focus frame uses setForeground, which needs
            // API 23 (M), so older devices get only the scaling.
            if (hasFocus) {
                v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).start();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    v.setForeground(getResources().getDrawable(R.drawable.dialog_item_focus_bg, null));
                }
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    v.setForeground(null);
                }
            }
        };

        // The buttons are focusable for the D-pad but not in touch mode, so a single tap clicks
        // them right away.
        btnPositive.setFocusable(true);
        btnPositive.setFocusableInTouchMode(false);
        btnNegative.setFocusable(true);
        btnNegative.setFocusableInTouchMode(false);

        btnPositive.setOnFocusChangeListener(focusListener);
        btnNegative.setOnFocusChangeListener(focusListener);

        // تحديد الزر
        new android.os.Handler().postDelayed(() -> {
            // The post runs after dialog.show() below, so the dialog is already on screen when the
            // positive button takes focus.
            btnPositive.requestFocus();
        }, 200);

        // With no link, the positive button acts just like the negative one.
        btnPositive.setOnClickListener(v -> {
            if (info.positiveLink != null && !info.positiveLink.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.positiveLink));
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    // No app opens this link; the dialog still closes and counts as shown.
                    e.printStackTrace();
                }
            }
            // Dismissing and recording happen on every positive tap, whether or not a link was
            // opened.
            dialog.dismiss();
            DialogHelper.markDialogShown(this);
        });

        btnNegative.setOnClickListener(v -> {
            dialog.dismiss();
            DialogHelper.markDialogShown(this);
        });

        // Shown last, after every view and listener is set.
        dialog.show();
    }
}
