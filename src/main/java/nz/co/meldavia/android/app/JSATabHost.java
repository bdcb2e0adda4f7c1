/*
 * Rebroadcasts tab switches: after the superclass changes the tab, an intent with action
 * "tabChanged" carrying the old and new indices, tags and identity hashes of each tab view's
 * content child is sent through JSABroadcastSender, which JSATabInnerMixin compares against its
 * activity's own content view.
 */
package nz.co.meldavia.android.app;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

@Deprecated
public class JSATabHost extends TabHost {

        public JSATabHost(Context context) {
            super(context);
        }

        public JSATabHost(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setCurrentTab(int index) {
            // Old state has to be read before super.setCurrentTab replaces it.
            int oldIndex = getCurrentTab();
            View oldView = getCurrentView();
            String oldTag = getCurrentTabTag();

            super.setCurrentTab(index);
            int newTab = getCurrentTab();
            // Compares with the index actually selected afterwards, so an index the superclass
            // does not apply sends nothing.
            if (oldIndex == newTab) {
                return; // no change, so abort
            }
            View newView = getCurrentView();
            String newTag = getCurrentTabTag();

            Intent intent = new Intent("tabChanged");
            intent.putExtra("oldIndex", oldIndex);
            intent.putExtra("newIndex", newTab);

            if (oldView != null) {
                // If the content child is missing, identityHashCode(null) stores 0, the same value
                // a receiver defaults to.
                intent.putExtra("oldViewId", System.identityHashCode(oldView.findViewById(android.R.id.content)));
            }
            if (newView != null) {
                intent.putExtra("newViewId", System.identityHashCode(newView.findViewById(android.R.id.content)));
            }

            if (oldTag != null) {
                intent.putExtra("oldTag", oldTag);
            }
            if (newTag != null) {
                intent.putExtra("newTag", newTag);
            }

            JSABroadcastSender.send(getContext(), intent);
        }
    }
