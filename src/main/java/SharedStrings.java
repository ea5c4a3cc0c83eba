/**
 * Holds three public static strings that other classes can read and reassign, since none is final.
 */
public class SharedStrings {
    public static String text = "";

    public static String text2 = "";

    public static String emptyText = "";
}
