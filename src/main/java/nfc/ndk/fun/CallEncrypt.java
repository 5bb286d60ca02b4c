/*
 * Static methods returning a fixed test string, nothing, or 1.
 */
package nfc.ndk.fun;

public class CallEncrypt {
    public static String show()
    {
        return "This is a test";
    }

    public static void ShowVoid()
    {

    }

    public static int ShowInt()
    {
        return 1;
    }

}
