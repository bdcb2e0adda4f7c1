/*
 * Any attached context works for the lookup, since JDHInjectUtil resolves it to the application's
 * single graph.
 */
package nz.co.braranex.android.ui;

import android.content.Context;
import android.support.v4.app.Fragment;

import nz.co.braranex.android.util.JDHInjectUtil;

/**
 * A support {@link Fragment} injected from the application's graph as it is attached, before its
 * own onAttach methods run.
 *
 */
public class JDHDaggerSupportFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        JDHInjectUtil.inject(context, this);
        super.onAttach(context);
    }
}
