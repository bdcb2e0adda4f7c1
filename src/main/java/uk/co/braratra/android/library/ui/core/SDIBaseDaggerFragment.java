package uk.co.braratra.android.library.ui.core;

import android.support.v4.app.Fragment;

import nz.co.braranex.android.ui.JDHDaggerSupportFragment;

/**
 * Dagger support fragment that ignores {@link IllegalStateException} when setting its initial saved state.
 */
public class SDIBaseDaggerFragment extends JDHDaggerSupportFragment {

   /**
    * An IllegalStateException from the super-class is caught and ignored, so the fragment keeps
    * its state, and the caller gets no error if the state cannot be set.
    */
   @Override
   public void setInitialSavedState(Fragment.SavedState state) {
      try {
         super.setInitialSavedState(state);
      }
      catch (IllegalStateException e) {
         // Ignored
      }
   }
}
