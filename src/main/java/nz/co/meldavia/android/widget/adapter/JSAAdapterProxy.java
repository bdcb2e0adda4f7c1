/*
 * Wraps a non-null Adapter and forwards each Adapter call to it unchanged, so subclasses can
 * override single methods to alter what a list sees while the rest pass straight through.
 */
package nz.co.meldavia.android.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public class JSAAdapterProxy implements Adapter {

    private final Adapter adaptee;

    public JSAAdapterProxy(Adapter adaptee) {
        // A null adaptee is rejected at construction, so no forwarding method needs a null check.
        if(adaptee == null)
            throw new IllegalArgumentException();

        this.adaptee = adaptee;
    }

    public Adapter getAdaptee() {
        return adaptee;
    }

    @Override
    public int getCount() {
        return adaptee.getCount();
    }

    @Override
    public Object getItem(int i) {
        return adaptee.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        return adaptee.getItemId(i);
    }

    @Override
    public int getItemViewType(int i) {
        return adaptee.getItemViewType(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return adaptee.getView(i,view,viewGroup);
    }

    @Override
    public int getViewTypeCount() { return adaptee.getViewTypeCount();}

    @Override
    public boolean hasStableIds() {
        return adaptee.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return adaptee.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        // Observers go straight to the wrapped adapter, so its own change notifications reach them
        // without passing through the proxy.
        adaptee.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        adaptee.unregisterDataSetObserver(dataSetObserver);
    }

}
