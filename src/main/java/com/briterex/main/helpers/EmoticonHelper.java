package com.briterex.main.helpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Emoticon tables shared by the chat screen, its emoticon popup and the message views.
 *
 * Each emoticon is a drawable named after its set and number: pp (people), na (nature), ob
 * (objects), pl (places) and sy (symbols), e.g. pp12. ActivityChat lists pp1-pp210, na1-na136,
 * ob1-ob298, pl1-pl366 and sy1-sy223, leaving out the numbers in the skip sets below, and the
 * emoticon pager shows that list in fixed slices of 206, 136, 297, 351 and 221 names.
 *
 * Every listed name stands for one Unicode emoji, the text that is actually sent. The emoji are
 * handed out in list order by walking the Unicode emoji code points (Unicode 15.1 emoji data,
 * property Emoji) block by block in the order of EMOJI_RANGES, so the smiley tab starts with the
 * Emoticons block. All of them lie outside the BMP and are sent as one surrogate pair each.
 */
public class EmoticonHelper {

    private static final String[] SET_PREFIXES = {"pp", "na", "ob", "pl", "sy"};
    private static final int[] SET_SIZES = {210, 136, 298, 366, 223};

    // Numbers of each set that the popup leaves out: the tail of each set beyond the number of
    // names its pager slice shows. The na set has none.
    public static final Set<Integer> emoSetppSkip = rangeSet(207, 210);
    public static final Set<Integer> emoSetobSkip = rangeSet(298, 298);
    public static final Set<Integer> emoSetplSkip = rangeSet(352, 366);
    public static final Set<Integer> emoSetsySkip = rangeSet(222, 223);

    /**
     * Inclusive code point ranges with the Unicode property Emoji, block by block. Regional
     * indicators (U+1F1E6-U+1F1FF, only meaningful in pairs as flags) and skin tone modifiers
     * (U+1F3FB-U+1F3FF, only meaningful after another emoji) are left out.
     */
    private static final int[][] EMOJI_RANGES = {
            // Emoticons
            {0x1F600, 0x1F64F},
            // Supplemental Symbols and Pictographs
            {0x1F90C, 0x1F93A}, {0x1F93C, 0x1F945}, {0x1F947, 0x1F9FF},
            // Symbols and Pictographs Extended-A
            {0x1FA70, 0x1FA7C}, {0x1FA80, 0x1FA88}, {0x1FA90, 0x1FABD}, {0x1FABF, 0x1FAC5},
            {0x1FACE, 0x1FADB}, {0x1FAE0, 0x1FAE8}, {0x1FAF0, 0x1FAF8},
            // Miscellaneous Symbols and Pictographs
            {0x1F300, 0x1F321}, {0x1F324, 0x1F393}, {0x1F396, 0x1F397}, {0x1F399, 0x1F39B},
            {0x1F39E, 0x1F3F0}, {0x1F3F3, 0x1F3F5}, {0x1F3F7, 0x1F3FA}, {0x1F400, 0x1F4FD},
            {0x1F4FF, 0x1F53D}, {0x1F549, 0x1F54E}, {0x1F550, 0x1F567}, {0x1F56F, 0x1F570},
            {0x1F573, 0x1F57A}, {0x1F587, 0x1F587}, {0x1F58A, 0x1F58D}, {0x1F590, 0x1F590},
            {0x1F595, 0x1F596}, {0x1F5A4, 0x1F5A5}, {0x1F5A8, 0x1F5A8}, {0x1F5B1, 0x1F5B2},
            {0x1F5BC, 0x1F5BC}, {0x1F5C2, 0x1F5C4}, {0x1F5D1, 0x1F5D3}, {0x1F5DC, 0x1F5DE},
            {0x1F5E1, 0x1F5E1}, {0x1F5E3, 0x1F5E3}, {0x1F5E8, 0x1F5E8}, {0x1F5EF, 0x1F5EF},
            {0x1F5F3, 0x1F5F3}, {0x1F5FA, 0x1F5FF},
            // Transport and Map Symbols
            {0x1F680, 0x1F6C5}, {0x1F6CB, 0x1F6D2}, {0x1F6D5, 0x1F6D7}, {0x1F6DC, 0x1F6E5},
            {0x1F6E9, 0x1F6E9}, {0x1F6EB, 0x1F6EC}, {0x1F6F0, 0x1F6F0}, {0x1F6F3, 0x1F6FC},
            // Enclosed Alphanumeric Supplement
            {0x1F170, 0x1F171}, {0x1F17E, 0x1F17F}, {0x1F18E, 0x1F18E}, {0x1F191, 0x1F19A},
            // Enclosed Ideographic Supplement
            {0x1F201, 0x1F202}, {0x1F21A, 0x1F21A}, {0x1F22F, 0x1F22F}, {0x1F232, 0x1F23A},
            {0x1F250, 0x1F251},
            // Geometric Shapes Extended
            {0x1F7E0, 0x1F7EB}, {0x1F7F0, 0x1F7F0},
            // Mahjong Tiles, Playing Cards
            {0x1F004, 0x1F004}, {0x1F0CF, 0x1F0CF}
    };

    /** Drawable name (e.g. "pp12") to the emoji text it stands for. */
    public static final Map<String, String> mapEmoticonsNames = new HashMap<String, String>();

    /** Emoji text to its drawable name; the inverse of mapEmoticonsNames. */
    public static final Map<String, String> mapEmoticonsCodes = new HashMap<String, String>();

    static {
        int range = 0;
        int codePoint = EMOJI_RANGES[0][0];

        for (int set = 0; set < SET_PREFIXES.length; set++) {
            Set<Integer> skip = skipSet(set);
            for (int id = 1; id <= SET_SIZES[set]; id++) {
                if (skip != null && skip.contains(id)) {
                    continue;
                }
                String name = SET_PREFIXES[set] + id;
                String emoji = new String(Character.toChars(codePoint));
                mapEmoticonsNames.put(name, emoji);
                mapEmoticonsCodes.put(emoji, name);

                // Next emoji code point, moving on to the next range at the end of this one.
                if (codePoint < EMOJI_RANGES[range][1]) {
                    codePoint++;
                } else if (++range < EMOJI_RANGES.length) {
                    codePoint = EMOJI_RANGES[range][0];
                }
            }
        }
    }

    private static Set<Integer> skipSet(int set) {
        switch (set) {
            case 0:
                return emoSetppSkip;
            case 2:
                return emoSetobSkip;
            case 3:
                return emoSetplSkip;
            case 4:
                return emoSetsySkip;
            default:
                return null;
        }
    }

    private static Set<Integer> rangeSet(int from, int to) {
        Set<Integer> set = new HashSet<Integer>();
        for (int i = from; i <= to; i++) {
            set.add(i);
        }
        return set;
    }

    /**
     * Whether a UTF-16 unit belongs to an emoji: the units above U+203A up to the high
     * surrogates (the first unit of every emoji in the tables), the copyright and registered
     * signs, the combining keycap and the emoji variation selector. Low surrogates do not count,
     * so the unit after a run of emoticon units closes the emoji that the run starts.
     */
    public static boolean isEmoticon(char c) {
        return (c > 0x203a && c < 0xdbbb) || c == 0x00a9 || c == 0x00ae || c == 0x20e3 || c == 0xfe0f;
    }
}
