package app.core.util;

import android.app.Dialog;

/**
 * The progress popup on screen, kept so that whoever finishes the work can dismiss it.
 */
public class ProgressDialogs {

    public static Dialog dialog;
}
