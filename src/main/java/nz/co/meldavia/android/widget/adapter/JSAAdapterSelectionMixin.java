/*
 * Tracks a single selected list position for an adapter, with -1 meaning nothing is selected. Each
 * mutator returns true only when the selection actually changed, so callers can skip redundant
 * redraws.
 */
package nz.co.meldavia.android.widget.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A mixin class for implementing single selection on list adapters
 */

public class JSAAdapterSelectionMixin {

    protected List<Integer> selectedPositions;

    public JSAAdapterSelectionMixin() {
        this.selectedPositions = new ArrayList<Integer>();
    }

    public boolean clearSelection() {
        if(selectedPositions.size() == 0) {
            return false;
        } else {
            selectedPositions.clear();
            return true;
        }
    }

    /**
     * Examples: with 3 selected, 3 returns false while 5 returns true and leaves only 5; -1 clears
     * and returns true only if something was selected; -2 or lower is rejected.
     */
    public boolean setSelectedPosition(int position) {
        if(position < -1) {
            return false;
        } else if(position == -1 && selectedPositions.size() == 0) {
            return false;
        } else if(selectedPositions.size() == 1 && selectedPositions.get(0).equals(position)) {
            return false;
        } else {
            selectedPositions.clear();
            if(position == -1) {
                return true;
            } else {
                selectedPositions.add(position);
                return true;
            }
        }
    }

    public int getSelectedPosition() {
        return selectedPositions.size() == 0?-1:selectedPositions.get(0);
    }
}
