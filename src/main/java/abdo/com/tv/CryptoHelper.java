/*
 * Decodes Base64 payloads whose first 16 bytes are an IV, recovering the text by XOR with a
 * repeating key and that IV. isEncrypted guesses whether a string still needs that step;
 * DialogHelper calls it before decrypt.
 */
package abdo.com.tv;

import android.util.Base64;

public class CryptoHelper {

    private static final String KEY = "";

    public static String decrypt(String encryptedBase64) {
        try {
            byte[] keyBytes = KEY.getBytes("UTF-8");
            byte[] encryptedData = Base64.decode(encryptedBase64, Base64.DEFAULT);

            byte[] iv = new byte[16];
            // Input shorter than 16 bytes makes this length negative; the exception is caught and
            // null is returned.
            byte[] ciphertext = new byte[encryptedData.length - 16];

            System.arraycopy(encryptedData, 0, iv, 0, 16);
            System.arraycopy(encryptedData, 16, ciphertext, 0, ciphertext.length);

            byte[] result = new byte[ciphertext.length];
            for (int i = 0; i < ciphertext.length; i++) {
                // Byte i is combined with key byte i % 16 and IV byte i % 16, so the key must
                // supply at least 16 bytes or the indexing throws and the method returns null.
                result[i] = (byte) (ciphertext[i] ^ keyBytes[i % 16] ^ iv[i % 16]);
            }

            // إزالة الحشو
            int padding = result[result.length - 1] & 0xFF;
            // A last byte of 1 to 16 is taken as padding and that many bytes are dropped; any
            // other value leaves the text whole.
            if (padding > 0 && padding <= 16) {
                byte[] unpadded = new byte[result.length - padding];
                System.arraycopy(result, 0, unpadded, 0, unpadded.length);
                return new String(unpadded, "UTF-8");
            }

            return new String(result, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isEncrypted(String data) {
        if (data == null || data.isEmpty()) return false;
        String trimmed = data.trim();
        // Any trimmed text that does not start like a JSON array or object counts as encrypted.
        return !trimmed.startsWith("[") && !trimmed.startsWith("{");
    }
}
