/*
 * Collects and periodically reports event statistics: how often each listener handled property
 * change events, counts per event class name, and the total handling duration. A ticker created
 * and started in the constructor calls logStatistics once per period. Each report is written only
 * when statsEnabled is set and both count maps are non-empty. It goes out as debug lines and then
 * resets the counts, so each report covers a single period.
 */
package nz.co.meldavia.android.deprecated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSATimeUtil;

@Deprecated
public abstract class JSALoggedModel extends JSAModel
{
    protected final Map<JSAOnEventListener<JSAPropertyChangeEvent>, Integer> listenerCounts;
    protected final Map<String, Integer> eventCounts;
    protected final int periodMillis;
    protected final JSATickerRunnable ticker;
    protected boolean statsEnabled;
    protected long totalDuration;

    public JSALoggedModel()
    {
        // The default reporting period is 5000 ms.
        this(5000);
    }

    public JSALoggedModel(int periodMillis)
    {
        this.listenerCounts = new HashMap();
        this.eventCounts = new HashMap();

        this.periodMillis = periodMillis;
        // The ticker starts here, so periodic reporting begins as soon as an instance is
        // constructed.
        this.ticker = new TickerRunnable(this.periodMillis);
        this.ticker.start();
    }

    protected void logStatistics()
    {
        // The check, the report and the reset all run under the getSelf() lock, so the logged
        // figures and the cleared figures are the same snapshot.
        synchronized(this.getSelf())
        {
            if(!this.statsEnabled)
                return;

            // When either map is empty nothing is logged and nothing is reset, so totalDuration
            // keeps accumulating into the next period.
            if(this.listenerCounts.size() == 0 || this.eventCounts.size() == 0)
                return;

            Set<JSAOnEventListener<JSAPropertyChangeEvent>> listeners = this.listenerCounts.keySet();
            Set<String> eventClasses = this.eventCounts.keySet();

            // The extra slot is for the summary line inserted at index 0 below.
            List<String> descriptions = new ArrayList(listeners.size()+1);
            Integer listenerCount;
            int allListenerTicks = 0;
            for(JSAOnEventListener<JSAPropertyChangeEvent> listener : listeners)
            {
                listenerCount = this.listenerCounts.get(listener);
                descriptions.add(listener.getClass().getSimpleName() + " : " + listenerCount);
                // The listener counts are summed into the total number of onEvent calls shown in
                // the summary.
                allListenerTicks += listenerCount;
            }

            for(String eventClass : eventClasses)
                descriptions.add(eventClass + " : " + this.eventCounts.get(eventClass));

            // The summary line comes first; for example, one call reads "1 time " and three calls
            // read "3 times ".
            descriptions.add(0, "In " + JSATimeUtil.formatDuration(this.periodMillis)
                    + ", onEvent called " + allListenerTicks + " " + ((allListenerTicks == 1) ? "time " : "times ")
                    + "with total handling duration of " + this.totalDuration + "ms");

            for(String description : descriptions)
                JSAAndroidLogger.getInstance().logDebug("JSALoggedModel", description);

            // Clearing here makes the next report start from zero.
            this.listenerCounts.clear();
            this.eventCounts.clear();
            this.totalDuration = 0;
        }
    }

    /**
     * Prints statistics once per period
     */
    protected class TickerRunnable extends JSATickerRunnable
    {
        public TickerRunnable(long periodMillis)
        {
            super(periodMillis);
        }

        @Override
        public void onTick()
        {
            JSALoggedModel.this.logStatistics();
        }
    };
}
