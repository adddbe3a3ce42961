/*
 * Lazily builds one shared map from each uppercase letter to a 92-by-92 round TextDrawable. Each
 * drawable shows its letter on a colour picked at random from the material palette. The first call
 * to getInstance runs the constructor, which fills the static map. Later calls reuse it, so each
 * letter's colour stays fixed for the life of the process.
 */
package com.dravator.softportals.util;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.util.HashMap;
import java.util.Map;

public class TextDrawableFactory {
    public static TextDrawableFactory textDrawableFactory = null;
    /**
     * Filled by the constructor and null until getInstance is first called.
     */
    public static Map<Character, TextDrawable> textDrawables = null;

    private TextDrawableFactory() {
        textDrawables = new HashMap<>();

        ColorGenerator generator = ColorGenerator.MATERIAL;

        // Only the 26 letters A to Z get entries, so looking up a lowercase letter, digit or other
        // character returns null.
        for (int ch = 'A'; ch <= 'Z'; ch++) {
            final char character = (char) ch;
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .width(92)
                    .height(92)
                    .endConfig()
                    .buildRound(String.valueOf(character), generator.getRandomColor());
            textDrawables.put(character, drawable);
        }
    }

    public Map<Character, TextDrawable> getTextDrawables() {
        return textDrawables;
    }

    public static TextDrawableFactory getInstance() {
        if (textDrawableFactory == null) {
            textDrawableFactory = new TextDrawableFactory();
        }
        return textDrawableFactory;
    }
}
