package fr.belmerix.gind.commons.utils.regexp;

/**
 * Stand-in for the host platform's regular expression helper.
 */
public class RegExpHelper {

    /**
     * The name with every character but letters, digits and '_' replaced by '_'.
     */
    public static String toRegexFriendlyName(String name) {
        return name.replaceAll("\\W", "_");
    }
}
