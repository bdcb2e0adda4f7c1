/*
 * AppCompat base activity that, once created, hands the Application, itself and its launching
 * intent to JSAApplication.Trojan.dispatch when the Application is a JSAApplication, and does
 * nothing extra otherwise. Options menu hooks act only when a subclass overrides isMenuEnabled to
 * return true and the menu is also enabled app-wide, read from JSAApplication.isOptionsMenuEnabled
 * or, for other Application classes, from JSAApplicationUtil. When both gates pass, populateMenu
 * and handleMenuItem delegate to JSAAppCompatActivityUtil; otherwise the superclass result is
 * returned unchanged.
 */
package nz.co.meldavia.android.appcompat.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.appcompat.util.JSAAppCompatActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;

/**
 * <ul>
 * <li>Simple {@link android.support.v7.app.AppCompatActivity}s may extend this so as to make it easier
 * to add the options menu.</li>
 * <li>Calls MeldaVia compatible {@link android.app.Application} class automatically, 
 * if it exists, during <i>onCreate(...)</i>.</li>
 * </ul>
 * @see JSAAppCompatActivityUtil
 */
@Deprecated
public abstract class JSAActionBarActivity extends AppCompatActivity {
    
    /**
     * Always returns true, so the menu is shown exactly when the superclass also returned true.
     */
    protected boolean populateMenu(Menu menu) {
        JSAAppCompatActivityUtil.populateOptionsMenu(this, menu);
        return true;
    }
    
    /**
     * A false return lets onOptionsItemSelected fall through to the superclass handler.
     */
    protected boolean handleMenuItem(MenuItem item) {
        return JSAAppCompatActivityUtil.handleOptionsItemSelected(this, item);
    }
    
    /**
     * <p>
     * Determines whether the options menu hooks are enabled or not.
     * </p>
     * @return boolean
     */
    protected boolean isMenuEnabled() {
        // Off by default, so subclasses must opt in before any menu work happens.
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (!(getApplication() instanceof JSAApplication)) {
            return;
        }
        
        JSAApplication app = (JSAApplication) getApplication();
        JSAApplication.Trojan.dispatch(app, this, getIntent());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The superclass runs first so its result can be returned unchanged whenever a gate is
        // closed.
        boolean result = super.onCreateOptionsMenu(menu);
        
        if (!isMenuEnabled()) {
            return result;
        }
        
        JSAApplication app = this.getApplication() instanceof JSAApplication ? (JSAApplication) this.getApplication() : null;
        
        // The app-wide gate is re-read on every call rather than cached.
        boolean menuEnabled = app != null ? app.isOptionsMenuEnabled() : JSAApplicationUtil.isOptionsMenuEnabled(this.getApplicationContext());
        if (!menuEnabled) {
            return result;
        }
        
        // populateMenu is evaluated before the &&, so it runs even when the superclass returned
        // false.
        result = populateMenu(menu) && result;
        return result;
    }
       
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        
        if (!isMenuEnabled()) {
            return super.onOptionsItemSelected(item);
        }
        
        JSAApplication app = this.getApplication() instanceof JSAApplication ? (JSAApplication) this.getApplication() : null;
        
        boolean menuEnabled = app != null ? app.isOptionsMenuEnabled() : JSAApplicationUtil.isOptionsMenuEnabled(this.getApplicationContext());
        if (!menuEnabled) {
            return super.onOptionsItemSelected(item);
        }
        
        // The || short-circuits: the superclass handler runs only when handleMenuItem returns
        // false.
        boolean result = handleMenuItem(item) || super.onOptionsItemSelected(item);
        return result;
    }
    
}
