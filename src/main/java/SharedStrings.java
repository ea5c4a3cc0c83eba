public class SharedStrings {
    public static String text = "";
}
