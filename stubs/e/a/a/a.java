package e.a.a;

/**
 * A stand-in for the hidden-string obfuscator (e.a.a.a.a(long)). It decodes nothing: for each
 * number it returns a stable token made from the number itself ("h" and the number's hex digits),
 * not the hidden text. Equal numbers give equal tokens and different numbers give different ones.
 */
public class a {
    public static String a(long n) {
        return "h" + Long.toHexString(n);
    }
}
