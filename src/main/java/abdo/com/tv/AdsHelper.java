/*
 * Fetches a remote JSON config with a blocking GET and reports whether ads are switched on;
 * because it waits on the network, callers run it off the main thread.
 */
package abdo.com.tv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AdsHelper {

    private static final String CONFIG_URL = "https://config.example/tv/config.json";

    /**
     * Returns true only when the config's "mode" is exactly "on". A missing key, any other value,
     * a connect or read timeout (5 s each), an HTTP error or a parse failure all give false.
     */
    public static boolean isAdsEnabled() {
        try {
            URL url = new URL(CONFIG_URL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);

            StringBuilder result = new StringBuilder();
            String line;

            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                while ((line = br.readLine()) != null) {
                    result.append(line);
                }
            } finally {
                con.disconnect();
            }

            // If CryptoHelper reports the body as encrypted, its decrypted text replaces the body;
            // a null or empty result leaves the raw body to be parsed.
            String response = result.toString();
            
            // فك التشفير
            if (CryptoHelper.isEncrypted(response)) {
                String decrypted = CryptoHelper.decrypt(response);
                if (decrypted != null && !decrypted.isEmpty()) {
                    response = decrypted;
                }
            }

            // تحليل JSON
            JSONObject json = new JSONObject(response);
            String mode = json.optString("mode", "off");

            return "on".equals(mode);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
