package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for mediarouter-v7's MediaRouteSelector (not served here): the control categories a
 * route must offer to be shown.
 */
public class MediaRouteSelector {

    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = Collections.unmodifiableList(controlCategories);
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }

    public static final class Builder {
        private final List<String> controlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(controlCategories));
        }
    }
}
