/*
 * Injects the activity through its own context before calling super.onCreate, so injected members
 * are set before the platform's onCreate work runs.
 */
package nz.co.braranex.android.ui;

import android.app.Activity;
import android.os.Bundle;

import nz.co.braranex.android.util.JDHInjectUtil;

/**
 * An {@link Activity} injected from the application's graph as it is created.
 *
 */
public class JDHDaggerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JDHInjectUtil.inject(this, this);
        super.onCreate(savedInstanceState);
    }
}
