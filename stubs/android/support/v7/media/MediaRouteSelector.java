package android.support.v7.media;

/**
 * Stand-in for mediarouter-v7's MediaRouteSelector (not served here): which routes to show. There
 * are no routes on this machine, so a selector only needs building.
 */
public class MediaRouteSelector {

    private MediaRouteSelector() {
    }

    public static final class Builder {

        public Builder addControlCategory(String category) {
            // The category is dropped; mediarouter's builder records it.
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector();
        }
    }
}
