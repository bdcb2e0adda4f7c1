/*
 * An empty abstract base whose subclasses must implement the composite property-change listener
 * interface themselves.
 */
package nz.co.meldavia.android.deprecated;

import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

@SuppressWarnings("unused")
@Deprecated
public abstract class JSAModelProxy implements JSAICompositeEventListener< JSAPropertyChangeEvent >
{
}
