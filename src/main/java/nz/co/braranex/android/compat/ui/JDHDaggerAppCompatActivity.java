/*
 * Injects the activity, passed as both arguments to JDHInjectUtil.inject, before super.onCreate
 * recreates saved fragments, so injected fields are set before those fragments attach.
 */
package nz.co.braranex.android.compat.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import nz.co.braranex.android.util.JDHInjectUtil;

/**
 * An {@link AppCompatActivity} injected from the application's graph as it is created, before
 * its fragments are restored.
 *
 */
public class JDHDaggerAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JDHInjectUtil.inject(this, this);
        super.onCreate(savedInstanceState);
    }
}
