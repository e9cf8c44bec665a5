/*
 * Declares factories that build a new Window and a new LayoutInflater from a given Context.
 */
package ca.evvavia.android.cvr.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Window;

public interface IPolicy {
    public Window makeNewWindow(Context context);
    public LayoutInflater makeNewLayoutInflater(Context context);
}
