package net.draberia.viabedrock.api.resourcepack.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CookingRecipeSearchTest {

    private static boolean matches(final String query, final String name, final String label) {
        return new CookingRecipeSearch(query).matches(() -> name.getBytes(StandardCharsets.UTF_8), () -> label.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void accentsAndCaseFoldThroughTheUnicodeTable() {
        // Upper case, a precomposed È and a decomposed e + U+0300 all meet in one form.
        assertTrue(matches("CRÈME", "Tarte à la cre\u0300me", ""));
        assertTrue(matches("straße", "STRASSE", ""));
        // The label is searched without its formatting codes; an accent still counts.
        assertTrue(matches("crème", "Tarte", "\u00a7ecr\u00a7lème"));
        assertFalse(matches("crème", "Tarte à la creme", "creme"));
        // U+11A7 is no trailing consonant: it stays after the syllable.
        assertFalse(matches("\uac00\u11a7", "\uac00", ""));
    }
}
