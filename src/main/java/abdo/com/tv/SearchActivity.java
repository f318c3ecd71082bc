/*
 * Provides a search screen that downloads the full movie and series lists from a server once on a
 * background thread, then filters them locally on every text change. Matching is a
 * case-insensitive substring test on item names, with movies placed first and at most 20 results
 * in total, shown in a grid through SearchResultAdapter. D-pad keys are handled by hand: the
 * activity tracks the focused grid index in currentFocusPosition and moves focus with
 * focusGridItem, which scrolls first when the target cell is off screen. The text watcher resets
 * that index, so a new query always starts navigation from the first cell.
 */
package abdo.com.tv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SearchActivity extends Activity {

    private EditText etSearch;
    private GridView gridSearchResults;
    private TextView tvNoResults;
    private TextView btnBackSearch;

    private SearchResultAdapter adapter;
    /**
     * The background fetch replaces these two lists; until then they are empty, so searches return
     * nothing.
     */
    private List<MovieItem> allMovies = new ArrayList<>();
    private List<MovieItem> allSeries = new ArrayList<>();
    /**
     * This one list object is cleared and refilled by every search, and the adapter is given this
     * same list.
     */
    private List<MovieItem> searchResults = new ArrayList<>();

    private String serverUrl;
    /**
     * One background thread for the network fetch; results reach the UI through the main-looper
     * handler. It is shut down with the activity.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean dataLoaded = false;
    /**
     * This is a logical grid position, separate from the view that actually has focus; the key
     * handler keeps it inside 0 to searchResults.size() - 1.
     */
    private int currentFocusPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // --- معالجة شريط الحالة (Status Bar Height) ---
        View statusBarSpace = findViewById(R.id.status_bar_space);
        // The height comes from the platform's status_bar_height dimension; if that resource isn't
        // found, the spacer gets height 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;

        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        ViewGroup.LayoutParams params = statusBarSpace.getLayoutParams();
        params.height = statusBarHeight;
        statusBarSpace.setLayoutParams(params);

        // تهيئة العناصر
        etSearch = findViewById(R.id.et_search);
        gridSearchResults = findViewById(R.id.grid_search_results);
        tvNoResults = findViewById(R.id.tv_no_results);
        btnBackSearch = findViewById(R.id.btn_back_search);

        serverUrl = getIntent().getStringExtra("server_url");

        // Returning here, before the listeners are attached, stops any fetch or search from
        // running without a server URL.
        if (serverUrl == null || serverUrl.isEmpty()) {
            Toast.makeText(this, "السيرفر غير متصل", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // إعداد التركيز الداخلي
        gridSearchResults.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // تحديد عدد الأعمدة حسب عرض الشاشة
        setGridColumns();

        btnBackSearch.setOnClickListener(v -> finish());

        // تفعيل لوحة المفاتيح
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);

        // Until this fetch finishes, the lists are empty; text typed before then is searched
        // again once they are loaded.
        loadAllData();

        // ربط تغير النص بالبحث
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentFocusPosition = 0; // إعادة التركيز للبداية عند البحث
                performLocalSearch(s.toString());
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled; key-up and other keys go to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            View focused = getCurrentFocus();
            int numColumns = gridSearchResults.getNumColumns();
            int totalItems = searchResults.size();

            // التنقل من حقل البحث إلى الشبكة بضغط DOWN
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && (focused == etSearch || focused == btnBackSearch)) {
                if (totalItems > 0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

                    currentFocusPosition = 0;
                    focusGridItem(currentFocusPosition);
                    return true;
                }
            }

            // كسر الحجز والتنقل يدوياً داخل الشبكة
            if (isFocusedInGrid()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Moving down adds one row; for example, with 4 columns, index 2 goes to 6 if
                    // there are more than 6 results, otherwise focus stays put.
                    int nextPos = currentFocusPosition + numColumns;
                    if (nextPos < totalItems) {
                        currentFocusPosition = nextPos;
                        focusGridItem(currentFocusPosition);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    int prevPos = currentFocusPosition - numColumns;
                    // On the first row (index below numColumns) UP returns focus to the search
                    // field and shows the keyboard again.
                    if (prevPos >= 0) {
                        currentFocusPosition = prevPos;
                        focusGridItem(currentFocusPosition);
                    } else {
                        // العودة للبحث
                        etSearch.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // RIGHT moves to the lower index and LEFT to the higher one. RIGHT stops at
                    // the first column of a row: with 4 columns, 5 goes to 4, but 4 stays because
                    // 4 % 4 == 0.
                    int nextPos = currentFocusPosition - 1;
                    if (nextPos >= 0 && (currentFocusPosition % numColumns) != 0) {
                        currentFocusPosition = nextPos;
                        focusGridItem(currentFocusPosition);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    int nextPos = currentFocusPosition + 1;
                    // LEFT won't wrap to the next row: with 4 columns, 6 goes to 7, but 7 stays
                    // because 8 % 4 == 0.
                    if (nextPos < totalItems && (nextPos % numColumns) != 0) {
                        currentFocusPosition = nextPos;
                        focusGridItem(currentFocusPosition);
                    }
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // دالة فحص ذكية لمعرفة هل التركيز النشط تابع للشبكة
    private boolean isFocusedInGrid() {
        View focused = getCurrentFocus();
        if (focused == null) return false;

        // Focus usually sits on the card_container inside an item view, not on a direct child, so
        // the whole parent chain is walked up to the grid.
        ViewParent parent = focused.getParent();
        while (parent != null) {
            if (parent == gridSearchResults) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    private void focusGridItem(int position) {
        // GridView holds child views only for visible cells, and getChildAt uses an index relative
        // to the first visible position; for example, if first is 8, position 10 is child 2.
        int first = gridSearchResults.getFirstVisiblePosition();
        int last = gridSearchResults.getLastVisiblePosition();

        // إذا كان العنصر ظاهراً على الشاشة فعلاً
        if (position >= first && position <= last) {
            applyFocusAtIndex(position - first);
        } else {
            // العنصر مخفي (تحت الشاشة) -> ننتقل له ثم ننتظر الرسم
            gridSearchResults.setSelection(position); // قفزة سريعة

            // التركيز سيحدث بعد أن يقوم أندرويد بإنشاء الـ View
            gridSearchResults.post(() -> {
                int newFirst = gridSearchResults.getFirstVisiblePosition();
                applyFocusAtIndex(position - newFirst);
            });
        }
    }

    // دالة مساعدة لتطبيق الفوكس
    private void applyFocusAtIndex(int childIndex) {
        // The bounds check makes this do nothing when the cell has no view yet, instead of
        // failing.
        if (childIndex >= 0 && childIndex < gridSearchResults.getChildCount()) {
            View child = gridSearchResults.getChildAt(childIndex);
            if (child != null) {
                View cardContainer = child.findViewById(R.id.card_container);
                if (cardContainer != null) {
                    cardContainer.requestFocus(); // التركيز على البطاقة الداخلية
                } else {
                    child.requestFocus();
                }
            }
        }
    }

    private void setGridColumns() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The width is converted to dp so the column count doesn't depend on pixel density; for
        // example, 1920 px at density 2.0 is 960 dp, which gives 5 columns.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        int numColumns = 6;

        if (dpWidth >= 1200) numColumns = 6;
        else if (dpWidth >= 900) numColumns = 5;
        else if (dpWidth >= 600) numColumns = 4;
        else if (dpWidth >= 400) numColumns = 3;
        else numColumns = 2;

        gridSearchResults.setNumColumns(numColumns);
    }

    private void loadAllData() {
        // This runs on the single executor thread; UI work goes back through handler to the main
        // thread.
        executor.execute(() -> {
            try {
                if (serverUrl == null || serverUrl.isEmpty()) {
                    handler.post(() -> {
                        Toast.makeText(this, "رابط السيرفر غير صالح", Toast.LENGTH_SHORT).show();
                        finish();
                    });
                    return;
                }

                allMovies = ServerHelper.fetchAllMovies(serverUrl);
                // A null result from either fetch becomes an empty list, so the search loops never
                // see null.
                if (allMovies == null) allMovies = new ArrayList<>();
                // Each item is tagged with its source type, since both lists hold the same
                // MovieItem class and their results are mixed in one grid.
                for (MovieItem m : allMovies) m.setType("movie");

                allSeries = ServerHelper.fetchAllSeries(serverUrl);
                if (allSeries == null) allSeries = new ArrayList<>();
                for (MovieItem s : allSeries) s.setType("series");

                dataLoaded = true;
                handler.post(() -> {
                    if (etSearch.length() > 0) performLocalSearch(etSearch.getText().toString());
                    // The no-data message is shown only when both lists are empty after a
                    // successful fetch.
                    if (allMovies.isEmpty() && allSeries.isEmpty()) {
                        tvNoResults.setVisibility(View.VISIBLE);
                        tvNoResults.setText("لا توجد بيانات للبحث");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> {
                    Toast.makeText(this, "فشل تحميل البيانات", Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown() accepts no new tasks but lets a fetch that is already running finish.
        executor.shutdown();
    }

    private void performLocalSearch(String query) {
        // مسح النتائج القديمة
        searchResults.clear();

        // A blank or whitespace-only query clears the grid and hides the no-results text instead
        // of showing it.
        if (query.trim().isEmpty()) {
            tvNoResults.setVisibility(View.GONE);
            updateGrid(); // تحديث بنتائج فارغة لإظهار الشبكة الفارغة
            return;
        }

        // Lowercasing both the query and each name makes matching case-insensitive; trimming drops
        // leading and trailing spaces from the query.
        String standardQuery = query.toLowerCase().trim();

        // =========================================================
        // 1. البحث في الأفلام
        // =========================================================
        for (MovieItem m : allMovies) {
            // Items with a null name are skipped; the loop stops as soon as the 20th result is
            // added.
            if (m.getName() != null && m.getName().toLowerCase().contains(standardQuery)) {
                searchResults.add(m);
                if (searchResults.size() >= 20) break; // الحد الأقصى
            }
        }

        // =========================================================
        // 2. البحث في المسلسلات (فقط إذا كان هناك متسع للنتائج)
        // =========================================================
        if (searchResults.size() < 20) {
            for (MovieItem s : allSeries) {
                if (s.getName() != null && s.getName().toLowerCase().contains(standardQuery)) {
                    searchResults.add(s);
                    if (searchResults.size() >= 20) break;
                }
            }
        }

        if (searchResults.isEmpty()) tvNoResults.setVisibility(View.VISIBLE);
        else tvNoResults.setVisibility(View.GONE);

        updateGrid();
    }

    private void updateGrid() {
        // The adapter is created on the first call and later only gets the refreshed list.
        if (adapter == null) {
            adapter = new SearchResultAdapter(this, searchResults, serverUrl);
            gridSearchResults.setAdapter(adapter);
        } else {
            adapter.updateList(searchResults);
        }
    }
}
