/*
 * Removes double quotes, underscores and percent signs, then trims whitespace.
 */
package app.asset;

public class TextCleaner {

    public static String sanitize(String term){
        String cleanTerm = term.replaceAll("[\"_%]", "");
        return cleanTerm.trim();
    }
}
