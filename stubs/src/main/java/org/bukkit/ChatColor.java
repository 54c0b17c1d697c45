// Stand-in for the Bukkit server API: only the members that the CoinsAPI plugin and the console server call.
package org.bukkit;

public enum ChatColor {
    ;

    public static final char COLOR_CHAR = '\u00A7';

    private static final String CODES = "0123456789abcdefklmnorx";

    /** Turns each altColorChar that stands before a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        StringBuilder builder = new StringBuilder(textToTranslate);
        for (int i = 0; i + 1 < builder.length(); i++) {
            char code = Character.toLowerCase(builder.charAt(i + 1));
            if (builder.charAt(i) == altColorChar && CODES.indexOf(code) >= 0) {
                builder.setCharAt(i, COLOR_CHAR);
                builder.setCharAt(i + 1, code);
            }
        }
        return builder.toString();
    }
}
