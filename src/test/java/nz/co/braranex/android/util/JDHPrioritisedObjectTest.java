/*
 * Checks getPrioritised: an empty set gives null, and among priorities 0, 1 and -1 the value with
 * the highest wins, whatever order the HashSet iterates in.
 */
package nz.co.braranex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class JDHPrioritisedObjectTest {

    @Test
    public void theHighestPriorityWinsAndAnEmptySetGivesNothing() {
        Set<JDHPrioritisedObject<String>> contributions = new HashSet<>();
        assertNull(JDHPrioritisedObject.getPrioritised(contributions));

        contributions.add(new JDHPrioritisedObject<>(0, "default"));
        contributions.add(new JDHPrioritisedObject<>(1, "override"));
        // A negative priority is allowed and ranks below 0.
        contributions.add(new JDHPrioritisedObject<>(-1, "fallback"));
        assertEquals("override", JDHPrioritisedObject.getPrioritised(contributions));
    }
}
