package nz.co.meldavia.android.model;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import nz.co.meldavia.android.deprecated.JSAModelBase;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.log.JSAAndroidLogger;

/**
 * Uses annotation reflection to associate listener methods annotated with <b>JSAModel.EventMethod</b> with events
 * of the named property.
 * <br><br>
 * The signature must be:<p>
 * <code>public void onEventXXXX(JSAPropertyChangeEvent event)</code>
 *
 * @see JSAModel.EventMethod
 */
@SuppressWarnings("unused")
public abstract class JSAModel extends JSAModelBase {

    /**
     * Marks a listener class whose methods are not scanned for
     * <b>JSAModel.EventMethod</b> annotations.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public @interface IgnoreEventMethods{ }

    /**
     * Indicates a method that is used with a PropertyChangeEvent
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.METHOD})
    public @interface Event{ }

    /**
     * Indicates a listener method that is associated with the named property
     * changes.
     *
     * @see JSAModel.EventMethod
     * @see JSAModel.Event
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface EventMethod{
        /**
         * The names of the property associated with the method
         */
        public String[] eventNames();
    }

    /**
     * Gives the application that owns the model access to its loading, resetting and background
     * work.
     */
    public static class Trojan{

        /** Attaches the listener that is told of every property change the model dispatches. */
        public static void setEventDispatchListener(JSAModel model, EventDispatchListener listener){
            model.eventDispatchListener = listener;
        }

        /** Called before a new load starts. */
        public static void prepareLoad(JSAModel model){
            model.onPrepareLoad();
        }

        /**
         * Loads the persisted values into the model on its background thread; see
         * {@link JSAModel#loadModel(JSAModelBaseSerialize.OnLoadModelIntoListener)}.
         */
        public static void loadModel(JSAModel model, JSAModelBaseSerialize.OnLoadModelIntoListener listener){
            model.loadModel(listener);
        }

        /** Sets the named properties back to their defaults (removes their values). */
        public static void reset(JSAModel model, Set<String> propertyNames){
            model.reset(propertyNames);
        }

        /** Runs the work on the model's background thread, after the work queued before it. */
        public static void execute(JSAModel model, Runnable runnable){
            model.backgroundHandler.post(runnable);
        }
    }

    /**
     * Told of every property change that the model dispatches.
     */
    public interface EventDispatchListener{
        void onEventDispatched(JSAPropertyChangeEvent event);
    }

    /**
     * Remembers the names of the properties that were dispatched since it was attached, or since
     * the model was last reset.
     */
    public static class SimpleEventDispatchListener implements EventDispatchListener{

        private final Set<String> events = new LinkedHashSet<String>();

        @Override
        public void onEventDispatched(JSAPropertyChangeEvent event){
            synchronized (events){
                events.add(event.getPropertyName());
            }
        }

        /** A copy of the names of the dispatched properties. */
        public Set<String> getEvents(){
            synchronized (events){
                return new LinkedHashSet<String>(events);
            }
        }

        public void clear(){
            synchronized (events){
                events.clear();
            }
        }
    }

    /** The values of the properties, by name; absent means the default. */
    private final Map<String, Object> values = new HashMap<String, Object>();
    private volatile EventDispatchListener eventDispatchListener;

    // region values

    /** The value of the property, or null when it has none. */
    protected Object getValue(String propertyName){
        synchronized (values){
            return values.get(propertyName);
        }
    }

    /** The value of the property, or the default when it has none. */
    @SuppressWarnings("unchecked")
    protected <T> T getValue(String propertyName, T defaultValue){
        synchronized (values){
            return values.containsKey(propertyName) ? (T) values.get(propertyName) : defaultValue;
        }
    }

    protected boolean hasValue(String propertyName){
        synchronized (values){
            return values.containsKey(propertyName);
        }
    }

    /**
     * Sets the value of the property. When the value changed, the change is dispatched to the
     * listeners (on the thread that created the model) and, for a persistent property, the model
     * is saved on its background thread.
     *
     * @return true if the value changed
     */
    protected boolean setValue(String propertyName, Object value){
        synchronized (values){
            if(values.containsKey(propertyName)){
                final Object current = values.get(propertyName);
                if(current == null ? value == null : current.equals(value)) return false;
            }
            values.put(propertyName, value);
        }
        onValueChanged(propertyName, value);
        return true;
    }

    /**
     * Removes the value of the property, so it reads as its default again; the change is
     * dispatched with a null value.
     *
     * @return true if the property had a value
     */
    protected boolean removeValue(String propertyName){
        synchronized (values){
            if(!values.containsKey(propertyName)) return false;
            values.remove(propertyName);
        }
        onValueChanged(propertyName, null);
        return true;
    }

    private void onValueChanged(String propertyName, Object value){
        this.dispatchPropertyChange(propertyName, value);
        final EventDispatchListener listener = this.eventDispatchListener;
        if(listener != null){
            listener.onEventDispatched(new JSAPropertyChangeEvent(propertyName, value));
        }
        if(isPersistent(propertyName)){
            scheduleSave();
        }
    }

    // endregion

    // region persistence

    /**
     * The file the persistent properties are saved in; null (the default) saves nothing.
     */
    protected File getModelFile(){
        return null;
    }

    /** True when the property is saved to {@link #getModelFile()}; false by default. */
    protected boolean isPersistent(String propertyName){
        return false;
    }

    /** Called before a new load starts; does nothing by default. */
    protected void onPrepareLoad(){
    }

    /** Saves the persistent properties on the background thread. */
    protected void scheduleSave(){
        final File file = getModelFile();
        if(file == null) return;
        this.backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSAModelBaseSerialize.write(file, getPersistentValues());
                }
                catch (Exception e) {
                    JSAAndroidLogger.getInstance().logError("JSAModel", "error saving model to " + file, e);
                }
            }
        });
    }

    private Map<String, Serializable> getPersistentValues(){
        final Map<String, Serializable> persistent = new HashMap<String, Serializable>();
        synchronized (values){
            for(Map.Entry<String, Object> entry : values.entrySet()){
                if(isPersistent(entry.getKey()) && (entry.getValue() == null || entry.getValue() instanceof Serializable)){
                    persistent.put(entry.getKey(), (Serializable) entry.getValue());
                }
            }
        }
        return persistent;
    }

    /**
     * Reads the saved properties on the background thread and sets each one on the thread that
     * created the model, telling the listener of every key set. Keys stop being set as soon as the
     * listener's load is no longer the current one. A read error is passed to the listener, with
     * whether nothing was loaded.
     */
    protected void loadModel(final JSAModelBaseSerialize.OnLoadModelIntoListener listener){
        this.backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadStarted();
                final File file = getModelFile();
                if(file == null || !file.exists()) return;
                final Map<String, Serializable> loaded;
                try {
                    loaded = JSAModelBaseSerialize.read(file);
                }
                catch (Exception e) {
                    listener.onLoadError(e, true);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for(Map.Entry<String, Serializable> entry : loaded.entrySet()){
                            if(!listener.isCurrentVersion()) return;
                            setValue(entry.getKey(), entry.getValue());
                            listener.onKeyLoaded(entry.getKey());
                        }
                    }
                });
            }
        });
    }

    /** Removes the values of the named properties, and forgets that they were dispatched. */
    protected void reset(Set<String> propertyNames){
        for(String propertyName : new ArrayList<String>(propertyNames)){
            removeValue(propertyName);
        }
        final EventDispatchListener listener = this.eventDispatchListener;
        if(listener instanceof SimpleEventDispatchListener){
            ((SimpleEventDispatchListener) listener).clear();
        }
    }

    // endregion

    // region listeners

    @Override
    public boolean addListener(JSAOnEventListener<JSAPropertyChangeEvent> listener){
        return this.eventListener.addListener(listener);
    }

    @Override
    public boolean addEventListener(JSAOnEventListener<JSAPropertyChangeEvent> listener, boolean synchronous){
        return this.eventListener.addListener(listener);
    }

    public boolean addEventListener(JSAOnEventListener<JSAPropertyChangeEvent> listener){
        return this.eventListener.addListener(listener);
    }

    public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener){
        return this.eventListener.addListener(listener);
    }

    @Override
    public boolean removeListener(JSAOnEventListener<JSAPropertyChangeEvent> listener){
        return this.eventListener.removeListener(listener);
    }

    public boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener){
        return this.eventListener.removeListener(listener);
    }

    /**
     * Listeners are called through {@link ModelEventListener}, which also calls the listener's
     * methods annotated with {@link EventMethod}.
     */
    @Override
    protected JSACompositeEventListener<JSAPropertyChangeEvent> createEventListener(){
        return new ModelEventListener();
    }

    // endregion

    /**
     * Container class used to maintain the methods associated with a specific
     * event when a listener is registered with a {@link JSAModel.ModelEventListener}.<br>
     * The container is responsible for dispatching the event if the listener
     * that it has the reference to is still valid.
     */
    private static class ModelEventMethodContainer{

        /**
         * Held weakly so this container never keeps a listener alive; once it is collected,
         * dispatch does nothing.
         */
        private final WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>> listenerRef;
        private final Map<String, List<Method>> methodsByEvent;
        private final boolean hasOnEventHandler;

        /**
         * Construct a ModelEventMethodContainer container with the supplied listener.
         * @param listener the listener to construct reflection methods from.
         */
        private ModelEventMethodContainer(JSAOnEventListener<JSAPropertyChangeEvent> listener){
            super();

            if(listener == null) throw new IllegalArgumentException();
            this.methodsByEvent = new HashMap<String, List<Method>>();
            this.listenerRef = new WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>>(listener);

            boolean hasOnEventHandler = false;
            Method[] methods;

            // @IgnoreEventMethods skips scanning, so the container only forwards events to the
            // listener's onEvent.
            if(listener.getClass().getAnnotation(IgnoreEventMethods.class) != null){
                methods = new Method[0];
            }
            else methods = listener.getClass().getDeclaredMethods();

            final int methodCount = methods.length;

            for(int index = 0; index < methodCount; index++){
                final Method method = methods[index];
                // Only names starting with "onEvent" are considered; an annotated method with any
                // other name is ignored.
                if(method.getName().startsWith("onEvent")){

                    final EventMethod eventMethodAnnotation = method.getAnnotation(EventMethod.class);

                    if(eventMethodAnnotation != null){

                        if("onEvent".equals(method.getName())){
                            hasOnEventHandler = true;
                        }

                        // Methods with a wrong signature are logged and skipped by registerMethod,
                        // yet an annotated "onEvent" still sets the flag above.
                        this.registerMethod(method, eventMethodAnnotation);
                    }
                }
            }

            this.hasOnEventHandler = hasOnEventHandler;

        }

        /**
         * Log the invocation error
         * @param e the error raised by the invocation
         * @param method the method that was invoked
         */
        private void logInvocationError(Exception e, Method method){
            final JSAOnEventListener<JSAPropertyChangeEvent> listener = this.listenerRef.get();
            final String listenerClassName = (listener != null) ? listener.getClass().getSimpleName() : " nulled reference";

            JSAAndroidLogger.getInstance().logError("JSAModel", "error invoking annotated event method " + method.getName() + " on object " + listenerClassName);
        }

        /**
         * Register a method to the event name. it's used for the invocation by reflection on dispatch
         * @param method the method to invoke during dispatch
         * @param eventMethodAnnotation the annotation naming the events of the method
         */
        private void registerMethod(Method method, EventMethod eventMethodAnnotation){

            if(method == null || eventMethodAnnotation == null) throw new IllegalArgumentException();

            final Class<?>[] parameterTypes = method.getParameterTypes();

            // Exact class match: a parameter typed as a subclass or superclass of
            // JSAPropertyChangeEvent is rejected.
            if((parameterTypes.length == 1) && (parameterTypes[0].equals(JSAPropertyChangeEvent.class))){
                // Lets reflection call private or package-private listener methods.
                method.setAccessible(true);
                // One method may serve several properties; a duplicate name in eventNames adds the
                // method twice, so it is invoked twice.
                for(String name : eventMethodAnnotation.eventNames()){
                    List<Method> list = this.methodsByEvent.get(name);
                    if(list != null){
                        list.add(method);
                    }
                    else{
                        list = new ArrayList<Method>();
                        list.add(method);
                        this.methodsByEvent.put(name, list);
                    }
                }
            }
            else{
                JSAAndroidLogger.getInstance().logWarning("JSAModel", "the method " + method.getName() + " has an invalid signature for @EventMethod annotation");
            }
        }

        /**
         * Dispatch the event to the valid method associated with the event name
         * @param event the event to dispatch
         */
        private void dispatchEvent(JSAPropertyChangeEvent event){
            final JSAOnEventListener<JSAPropertyChangeEvent> listener = this.listenerRef.get();

            if(listener != null){

                // The plain onEvent is called for every property, before any annotated methods for
                // the named property run.
                if(!hasOnEventHandler)
                {
                    listener.onEvent(event);
                }

                // Event names are matched exactly against the annotation strings; an unknown
                // property invokes no method.
                final List<Method> methods = this.methodsByEvent.get(event.getPropertyName());
                if(methods != null){
                    for(Method method : methods){
                        try {
                            // Each method is invoked separately, so one failure is logged and the
                            // remaining methods still run.
                            method.invoke(listener, event);
                        }
                        catch (IllegalArgumentException e) {
                            logInvocationError(e, method);
                        }
                        catch (IllegalAccessException e) {
                            logInvocationError(e, method);
                        }
                        catch (InvocationTargetException e) {
                            logInvocationError(e, method);
                        }
                    }
                }

            }
        }
    }
    
    /**
     * Implementation of the event listener that uses event listener methods annotated with the
     * property name.
     */
    private static class ModelEventListener extends JSACompositeEventListener<JSAPropertyChangeEvent>{

        /**
         * Intermediate container for the method map associated with the foreign listener.
         */
        private final Map<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer> listenerContainers;

        /** Constructor */
        private ModelEventListener(){
            super();
            // Keyed weakly so a listener that is garbage collected drops out of this map on its
            // own.
            this.listenerContainers = new WeakHashMap<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer>();
        }

        @Override
        public boolean addListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            synchronized (this) {
                return this.addListener(listener, false);
            }
        }

        /**
         * Add the listener to the set hosted by this listener.<br>
         * Also constructs a reflection map of the listener's methods using annotations.
         *
         * @return <code>true</code> if the listener was added, <code>false</code> otherwise
         */
        @Override
        public boolean addListener(JSAOnEventListener<JSAPropertyChangeEvent> listener, boolean replacePreviousListeners) {
            synchronized ( this ) {
                // The container is built only once the parent accepts the listener, so rejected
                // listeners are never scanned.
                if (super.addListener(listener, replacePreviousListeners) == false ) return false;
                // Adding the same listener again replaces its container with a fresh scan.
                this.listenerContainers.put(listener, new ModelEventMethodContainer(listener));
                return true;
            }
        }

        /**
         * Unregister listener from the hosted set.
         * @return <code>true</code> if the listener was removed, <code>false</code> otherwise
         */
        @Override
        public boolean removeListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            synchronized ( this ) {
                if (super.removeListener(listener) == false) return false;
                this.listenerContainers.remove(listener);
                return true;
            }
        }

        @Override
        public void onEvent(JSAPropertyChangeEvent event) {
            final List<ModelEventMethodContainer> containers;
            synchronized (this){
               // The snapshot is taken under the lock so dispatch runs without it, letting
               // listeners add or remove others during an event.
               containers = new ArrayList<JSAModel.ModelEventMethodContainer>(this.listenerContainers.values());
            }
            for(ModelEventMethodContainer container : containers){
                container.dispatchEvent(event);
            }
        }
    }
}
