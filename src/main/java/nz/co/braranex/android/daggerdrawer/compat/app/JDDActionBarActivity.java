package nz.co.braranex.android.daggerdrawer.compat.app;

/**
 * An extended {@link nz.co.braranex.android.compat.ui.JDHDaggerAppCompatActivity} which contains extra functionality.
 *
 */
@Deprecated
public class JDDActionBarActivity extends JDDAppCompatActivity {
}
