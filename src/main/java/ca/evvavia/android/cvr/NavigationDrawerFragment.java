package ca.evvavia.android.cvr;

import android.app.Fragment;

/**
 * The drawer's fragment slot; CvrNavDrawer looks it up by id and hands it to dialog 10.
 */
public class NavigationDrawerFragment extends Fragment {
}
