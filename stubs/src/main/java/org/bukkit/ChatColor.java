// Stand-in for the Bukkit API's ChatColor: the colours the plug-in names, as real § codes.
package org.bukkit;

public enum ChatColor {
    /**
     * Only these seven colours exist here; Bukkit's ChatColor has every colour and format code.
     */
    AQUA('b'), DARK_GRAY('8'), GRAY('7'), GREEN('a'), RED('c'), RESET('r'), YELLOW('e');

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '§';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
