// Stand-in for the obfuscated app-rating library's prompt options (class a.a.a.b).
package a.a.a;

public class b {

    /** String resource of the prompt text. */
    public int g_3;
}
