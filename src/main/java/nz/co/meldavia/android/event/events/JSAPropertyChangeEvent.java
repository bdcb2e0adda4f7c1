/*
 * Carries a property name and its new value as an immutable event, with an equality that also
 * matches a bare property name.
 */
package nz.co.meldavia.android.event.events;

/**
 * Tells that the named property of a model changed, with its new value.
 * <p>
 * {@code event.equals("name")} is true when the event is about the property "name"; two events
 * are equal when they have the same property name and value.
 * </p>
 */
public class JSAPropertyChangeEvent extends JSAEvent {

    private final String propertyName;
    private final Object value;

    public JSAPropertyChangeEvent(String propertyName, Object value) {
        this.propertyName = propertyName;
        this.value = value;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // A String argument is compared with the name only, ignoring the value; for example an
        // event for "name" with value 3 equals "name".
        if (o instanceof String) {
            return o.equals(propertyName);
        }
        if (!(o instanceof JSAPropertyChangeEvent)) {
            return false;
        }
        JSAPropertyChangeEvent other = (JSAPropertyChangeEvent) o;
        return (propertyName == null ? other.propertyName == null : propertyName.equals(other.propertyName))
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, so events for one property with different values share a hash,
        // which still agrees with equals because equal events have equal names.
        return propertyName != null ? propertyName.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "JSAPropertyChangeEvent[" + propertyName + " = " + value + "]";
    }
}
