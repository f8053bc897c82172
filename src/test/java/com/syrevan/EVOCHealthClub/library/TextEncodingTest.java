package com.syrevan.EVOCHealthClub.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The text rules the searches and the notifications rest on: accents are ignored when matching
 * names, and subjects and messages travel to the server as ASCII with \\uXXXX escapes.
 */
public class TextEncodingTest {

    @Test
    public void stripAccentsRemovesDiacriticsAndKeepsTheRest() {
        assertEquals("Joao Conceicao", StringUtils.stripAccents("João Conceição"));
        assertEquals("MUSCULACAO", StringUtils.stripAccents("MUSCULAÇÃO"));
        assertEquals("aeiou AEIOU n", StringUtils.stripAccents("áéíóú ÀÊÏÔÜ ñ"));
        assertEquals("plain 123 - ok", StringUtils.stripAccents("plain 123 - ok"));
        assertNull(StringUtils.stripAccents(null));
    }

    @Test
    public void stripAccentsLetsAnUnaccentedPatternMatchAnAccentedName() {
        // The screens build the pattern from the typed words and match it against the name.
        String nome = StringUtils.stripAccents("José Antônio".toLowerCase());
        assertTrue(nome.matches("^(?=.*jose)(?=.*antonio).*$"));
    }

    @Test
    public void encodeEscapesNonAsciiAndBackslashOnly() {
        assertEquals("Ol\\u00e1 \\ud83d\\ude00", LayoutUtilities.encodeToNonLossyAscii("Olá 😀"));
        assertEquals("a\\u005cb", LayoutUtilities.encodeToNonLossyAscii("a\\b"));
        assertEquals("linha 1\nlinha 2\t!", LayoutUtilities.encodeToNonLossyAscii("linha 1\nlinha 2\t!"));
        for (char c : LayoutUtilities.encodeToNonLossyAscii("Ação ✔ 日本 💪🏽").toCharArray())
            assertTrue("not ASCII: " + (int) c, c < 0x80);
    }

    @Test
    public void decodeUndoesEncodeForAnyText() {
        String[] texts = {"", "Treino às 18h 💪🏽", "Olá, Conceição!", "a\\b \\u0041 literal", "日本語 ✔ \u0007", "\\u12", "fim \\"};
        for (String text : texts)
            assertEquals(text, LayoutUtilities.decodeFromNonLossyAscii(LayoutUtilities.encodeToNonLossyAscii(text)));
    }

    @Test
    public void decodeReadsEscapesInEitherCaseAndKeepsBrokenOnes() {
        assertEquals("Olá", LayoutUtilities.decodeFromNonLossyAscii("Ol\\u00E1"));
        assertEquals("😀", LayoutUtilities.decodeFromNonLossyAscii("\\uD83D\\uDE00"));
        assertEquals("\\u00g1 \\u12", LayoutUtilities.decodeFromNonLossyAscii("\\u00g1 \\u12"));
        assertNull(LayoutUtilities.decodeFromNonLossyAscii(null));
        assertNull(LayoutUtilities.encodeToNonLossyAscii(null));
    }
}
