// Stand-in for the app-rating library's prompt options.
package hotchemi.android.rate;

public class DialogOptions {

    /** String resource of the prompt text. */
    public int messageResId;
}
