/*
 * Joins an array's items into one string, with the separator between each pair.
 */
package text;

public class TextJoiner {

    public static String join(String[] items, String separator){
        return String.join(separator, items);
    }
}
