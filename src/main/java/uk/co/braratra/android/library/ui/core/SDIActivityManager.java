/*
 * Keeps a static list of visible activities: register adds an activity once and starts the player
 * service whenever the list then holds exactly one entry. unregister removes it and, when the list
 * becomes empty, posts a check to the UI thread 500 ms later.
 */
package uk.co.braratra.android.library.ui.core;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.service.SDIPlayerService;

public class SDIActivityManager {

   public interface SDIVisibleActivity {
      // Marker interface for activities tracked while visible
   }

   // Member Variables
   protected static final List<SDIVisibleActivity> visibleActivities = new ArrayList<SDIVisibleActivity>();

   // Public Methods
   public static int getVisibleCount() {
      return visibleActivities.size();
   }

   // Package Methods
   static void register(SDIVisibleActivity activity) {
      if (!visibleActivities.contains(activity)) visibleActivities.add(activity);
      if (getVisibleCount() == 1) startPlayerService();
   }

   private static void startPlayerService() {
      SDIPlayerService.startService(SDIApplication.getInstance().getApplicationContext());
      SDIPlayerService.notifyAppVisible(SDIApplication.getInstance());
   }

   static void unregister(SDIVisibleActivity activity) {
      visibleActivities.remove(activity);
      if (getVisibleCount() == 0) scheduleServiceStop();
   }


   // Private Methods

   private static void scheduleServiceStop() {
      SDIApplication.runOnUiThreadDelayed(new Runnable() {
         @Override public void run() {
            // The count is checked again after the delay, so an activity that registers within 500
            // ms of the last one leaving stops the service from being told the app is hidden.
            if (getVisibleCount() == 0) SDIPlayerService.notifyAppHidden(SDIApplication.getInstance());
         }
      }, 500);
   }
}
