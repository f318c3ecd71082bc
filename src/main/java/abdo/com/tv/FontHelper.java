/*
 * Loads four bundled typefaces into static fields and hands them out, falling back to platform
 * defaults when an asset fails to load or init has not run. getAutoFont chooses Cairo or Poppins
 * regular by the script of a text's first character.
 */
package abdo.com.tv;

import android.content.Context;
import android.graphics.Typeface;

public class FontHelper {
    private static Typeface cairoRegular;
    private static Typeface cairoBold;
    private static Typeface poppinsRegular;
    private static Typeface poppinsBold;

    /**
     * Should run before views ask for fonts; any Context works. Each font loads on its own, so one
     * bad file falls back without affecting the others.
     */
    public static void init(Context context) {
        try {
            cairoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Cairo-Regular.ttf");
        } catch (Exception e) {
            cairoRegular = Typeface.DEFAULT;
        }

        try {
            cairoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Cairo-Bold.ttf");
        } catch (Exception e) {
            cairoBold = Typeface.DEFAULT_BOLD;
        }

        try {
            poppinsRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Poppins-Regular.ttf");
        } catch (Exception e) {
            poppinsRegular = Typeface.DEFAULT;
        }

        try {
            poppinsBold = Typeface.createFromAsset(context.getAssets(), "fonts/Poppins-Bold.ttf");
        } catch (Exception e) {
            poppinsBold = Typeface.DEFAULT_BOLD;
        }
    }

    /**
     * These null checks cover calls made before init, so the getters never return null.
     */
    public static Typeface getCairoRegular() {
        return cairoRegular != null ? cairoRegular : Typeface.DEFAULT;
    }

    public static Typeface getCairoBold() {
        return cairoBold != null ? cairoBold : Typeface.DEFAULT_BOLD;
    }

    public static Typeface getPoppinsRegular() {
        return poppinsRegular != null ? poppinsRegular : Typeface.DEFAULT;
    }

    public static Typeface getPoppinsBold() {
        return poppinsBold != null ? poppinsBold : Typeface.DEFAULT_BOLD;
    }

    /**
     * Only the first character is checked: text starting with a Latin letter gets Poppins even if
     * Arabic follows, and null or empty text gets Cairo regular.
     */
    public static Typeface getAutoFont(String text) {
        if (text == null || text.isEmpty()) {
            return getCairoRegular();
        }
        char firstChar = text.charAt(0);
        if (isArabic(firstChar)) {
            return getCairoRegular();
        } else {
            return getPoppinsRegular();
        }
    }

    /**
     * Only the main Arabic Unicode block counts; digits, Latin letters and characters from other
     * Arabic-related blocks return false.
     */
    private static boolean isArabic(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.ARABIC;
    }
}
