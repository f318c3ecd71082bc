/*
 * Fetches a remote dialog description, decrypts it when it does not look like plain JSON, and uses
 * local preferences to decide whether to show it. fetchDialog returns a DialogInfo or null. A
 * caller then passes its showMode to shouldShowDialog; for show-once dialogs it calls
 * markDialogShown after showing, so later checks return false.
 */
package abdo.com.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DialogHelper {

    private static final String DIALOG_URL = "https://config.example/app/dialog.json";
    private static final String PREFS_NAME = "dialog_prefs";
    private static final String KEY_SHOWN = "dialog_shown";

    public static class DialogInfo {
        public String showMode;
        public String title;
        public String message;
        public String positiveBtn;
        public String positiveLink;
        public String negativeBtn;
        public String icon;
    }

    /**
     * Network I/O runs on the calling thread, so Android requires this to be called off the main
     * thread; connect and read each wait at most 5 seconds.
     */
    public static DialogInfo fetchDialog() {
        try {
            URL url = new URL(DIALOG_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            StringBuilder sb = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = reader.readLine()) != null) sb.append(line);
            } finally {
                conn.disconnect();
            }

            // Lines are joined without separators, which the JSON parser tolerates.
            String data = sb.toString();

            // فك التشفير إذا لزم
            if (CryptoHelper.isEncrypted(data)) {
                String decrypted = CryptoHelper.decrypt(data);
                // If decryption returns null or an empty string, the original text is parsed
                // unchanged.
                if (decrypted != null && !decrypted.isEmpty()) data = decrypted;
            }

            // تحليل JSON
            JSONObject json = new JSONObject(data);
            DialogInfo info = new DialogInfo();
            // Missing keys fall back to defaults; a missing show_mode means off.
            info.showMode   = json.optString("show_mode", "off");
            info.title      = json.optString("title", "");
            info.message    = json.optString("message", "");
            info.positiveBtn = json.optString("positive_btn", "");
            info.positiveLink = json.optString("positive_link", "");
            info.negativeBtn = json.optString("negative_btn", "");
            info.icon       = json.optString("icon", "");

            return info;

        } catch (Exception e) {
            // Any failure in fetching, decrypting or parsing returns null instead of throwing.
            e.printStackTrace();
            return null;
        }
    }

    public static boolean shouldShowDialog(Context context, String showMode) {
        if ("off".equals(showMode)) return false;
        if ("always".equals(showMode)) return true;

        // غير ذلك: يُعرض مرة واحدة فقط
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // This also covers a null or unknown mode; only markDialogShown stores the flag.
        return !prefs.getBoolean(KEY_SHOWN, false);
    }

    public static void markDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so an
        // immediate shouldShowDialog already sees the flag.
        prefs.edit().putBoolean(KEY_SHOWN, true).apply();
    }
}
