package com.syrevan.EVOCHealthClub.library;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    /**
     * Removes the accents from a text, so searches match with or without them:
     * "João Conceição" gives "Joao Conceicao". Null stays null.
     */
    public static String stripAccents(String input) {
        if (input == null)
            return null;
        String decomposed = Normalizer.normalize(input, Normalizer.Form.NFD);
        return DIACRITICS.matcher(decomposed).replaceAll("");
    }
}
