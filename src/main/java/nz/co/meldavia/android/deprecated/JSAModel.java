package nz.co.meldavia.android.deprecated;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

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
@Deprecated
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
     * Empty marker type with no members; nothing in this class refers to it.
     */
    public static class Trojan{ }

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
            this.listenerContainers = new WeakHashMap<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventListener.ModelEventMethodContainer>();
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
