package com.syrevan.EVOCHealthClub.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.TextView;

public class LayoutUtilities {

    public static int languageProduction = 0;

    /**
     * Converts density-independent pixels to pixels for this screen.
     */
    public static int dp2px(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Puts the drawable, sized sizePx by sizePx, on the left of the text (buttons included).
     */
    public static void setLeftDrawable(Context context, TextView view, int drawableRes, int sizePx) {
        Drawable drawable = sizedDrawable(context, drawableRes, sizePx);
        view.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Puts the drawable, sized sizePx by sizePx, on the right of the text (buttons included).
     */
    public static void setRightDrawable(Context context, TextView view, int drawableRes, int sizePx) {
        Drawable drawable = sizedDrawable(context, drawableRes, sizePx);
        view.setCompoundDrawables(null, null, drawable, null);
    }

    private static Drawable sizedDrawable(Context context, int drawableRes, int sizePx) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable != null)
            drawable.setBounds(0, 0, sizePx, sizePx);
        return drawable;
    }

    /**
     * Escapes every character outside printable ASCII (line breaks and tabs are kept), and the
     * backslash itself, as \\uXXXX, one escape per UTF-16 unit (an emoji becomes two): the way
     * the server takes notification subjects and messages. "Olá 😀" gives "Ol\\u00e1 \\ud83d\\ude00".
     */
    public static String encodeToNonLossyAscii(String original) {
        if (original == null)
            return null;
        StringBuilder sb = new StringBuilder(original.length());
        for (int i = 0; i < original.length(); i++) {
            char c = original.charAt(i);
            if (c == '\\' || c > 0x7e || (c < 0x20 && c != '\n' && c != '\r' && c != '\t')) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns every \\uXXXX escape back into its character; anything else is kept as it is.
     * The reverse of encodeToNonLossyAscii.
     */
    public static String decodeFromNonLossyAscii(String original) {
        if (original == null)
            return null;
        StringBuilder sb = new StringBuilder(original.length());
        int i = 0;
        while (i < original.length()) {
            char c = original.charAt(i);
            if (c == '\\' && i + 6 <= original.length() && original.charAt(i + 1) == 'u' && isHex(original, i + 2)) {
                sb.append((char) Integer.parseInt(original.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String s, int from) {
        for (int j = from; j < from + 4; j++) {
            if (Character.digit(s.charAt(j), 16) < 0)
                return false;
        }
        return true;
    }
}
