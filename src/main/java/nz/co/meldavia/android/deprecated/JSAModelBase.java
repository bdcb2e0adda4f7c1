package nz.co.meldavia.android.deprecated;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.SparseArray;

import java.util.Map;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

@SuppressWarnings("unused")
@Deprecated
public abstract class JSAModelBase implements JSAICompositeEventListener<JSAPropertyChangeEvent>
{
	protected final JSACompositeEventListener<JSAPropertyChangeEvent> eventListener;
	protected final Handler  handler;
	protected final Handler  backgroundHandler;
	protected final HandlerThread backgroundThread;
	protected final SparseArray<Map<String, Object>> dataStore;
	protected final int		 threadId;

	public JSAModelBase()
	{
		// Called from the constructor, so an override runs before subclass fields are initialised.
		this.eventListener = this.createEventListener();
		// Binds to the looper of the constructing thread, which must already have one.
		this.handler  = new Handler();
		// Records the creating thread; dispatchPropertyChange compares against it to decide
		// between calling directly and posting.
		this.threadId = Process.myTid();
		this.backgroundThread = new HandlerThread("JSAModelBackgroundThread");
		// The thread is started here and is never stopped anywhere in this class.
		this.backgroundThread.start();
		this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
		this.dataStore = new SparseArray<Map<String,Object>>();
	}

	/**
	 * Dispatches the property changes of this JSAModelBase to the property change listeners.
	 * <p>Can be invoked from any thread.</p>
	 * @return <code>true</code>
	 */
	protected boolean dispatchPropertyChange(String propertyName, Object value)
	{
		if(Process.myTid() == this.threadId)
		{   // dispatch immediately
			this.eventListener.onEvent(new JSAPropertyChangeEvent(propertyName, value));
		}
		else
		{   // schedule dispatch through the handler of the creating thread
			// Posting makes listeners always run on the creating thread; the runnable calls this
			// method again there, which then takes the direct path.
			this.handler.post(new DispatchEventRunnable(this, propertyName, value));
		}

		return true;
	}
	
	/**
	 * Create the JSAEventListener used by the instances of sub-classes
	 * to hold Events listeners.
	 * <p>
	 * Override this method if you wish to use different specialised implementations of the
	 * JSAEventListener
	 * </p>.
	 */
	protected JSACompositeEventListener<JSAPropertyChangeEvent> createEventListener()
	{
		return new JSACompositeEventListener<JSAPropertyChangeEvent>();
	}

	/**
	 * Return self casted as an Object.
	 */
	protected final Object getSelf()
	{
		return this;
	}
	
	/**
	 * Runnable that dispatches the property changes under a specific thread.
	 */
	protected final static class DispatchEventRunnable implements Runnable
	{
		protected final Object   value;
		protected final JSAModelBase  model;
		protected final String	 propertyName;
		
		/**
		 * Constructor.
		 */
		protected DispatchEventRunnable(JSAModelBase model, String propertyName, Object value)
		{
			super();
			// A null value is allowed; only the model and the property name are required.
			if( (model == null) || (propertyName == null) ) throw new IllegalArgumentException();
			this.model = model;
			this.propertyName = propertyName;
			this.value = value;
		}
		
		@Override
		public void run()
		{
			this.model.dispatchPropertyChange(this.propertyName, this.value);
		}
	}
}
