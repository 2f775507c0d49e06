/*
 * Checks that the emoticon tables in EmoticonHelper match three things: the names built from the
 * same prefixes, counts and skip sets the popup uses, the pp/na/ob/pl/sy drawables in R, and the
 * emoji detector. Each name maps to an emoji, and that emoji maps back to the name.
 */
package com.briterex.main.helpers;

import com.briterex.main.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The emoticon tables hold exactly the names ActivityChat.enableEmoticonPopup lists, each with
 * its drawable, and the emoji they send are recognised as emoticons.
 */
public class EmoticonHelperTest {

    /**
     * Adds prefix plus each id from 1 to count, leaving out ids in the skip set; a null set skips
     * nothing.
     */
    private static void addNames(List<String> names, String prefix, int count, Set<Integer> skip) {
        for (int id = 1; id <= count; id++) {
            if (skip == null || !skip.contains(id)) names.add(prefix + id);
        }
    }

    @Test
    public void tablesMatchPopupNamesAndDrawables() {
        List<String> names = new ArrayList<String>();
        addNames(names, "pp", 210, EmoticonHelper.emoSetppSkip);
        addNames(names, "na", 136, null);
        addNames(names, "ob", 298, EmoticonHelper.emoSetobSkip);
        addNames(names, "pl", 366, EmoticonHelper.emoSetplSkip);
        addNames(names, "sy", 223, EmoticonHelper.emoSetsySkip);
        // The five counts total 1233, so this allows at most 22 skipped ids across all sets.
        assertTrue(names.size() >= 1211);
        assertEquals(new HashSet<String>(names), EmoticonHelper.mapEmoticonsNames.keySet());

        Set<String> drawables = new HashSet<String>();
        // Reflection over R.drawable collects every resource named by one of the five prefixes and
        // digits. Both a missing drawable and an extra one make the sets differ.
        for (Field field : R.drawable.class.getFields()) {
            if (field.getName().matches("(pp|na|ob|pl|sy)[0-9]+")) drawables.add(field.getName());
        }
        assertEquals(EmoticonHelper.mapEmoticonsNames.keySet(), drawables);

        for (String name : names) {
            String emoji = EmoticonHelper.mapEmoticonsNames.get(name);
            // The code map must be the exact inverse of the name map, and each emoji must be
            // recognised by its first char.
            assertEquals(name, EmoticonHelper.mapEmoticonsCodes.get(emoji));
            assertTrue(name, EmoticonHelper.isEmoticon(emoji.charAt(0)));
        }
        // Equal sizes show no two names share one emoji, since a shared emoji would collapse to
        // one key in the code map.
        assertEquals(names.size(), EmoticonHelper.mapEmoticonsCodes.size());
        // isEmoticon is given only the first char of this surrogate pair, the way it sees the
        // first char of each table emoji.
        assertTrue(EmoticonHelper.isEmoticon("\uD83D\uDE00".charAt(0)));
        assertFalse(EmoticonHelper.isEmoticon('a'));
    }
}
