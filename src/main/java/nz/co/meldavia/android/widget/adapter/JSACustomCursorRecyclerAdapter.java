package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;

/**
 * Cursor recycler adapter that inflates the layout of each view type (getItemViewType indexes
 * the layout ids) and builds its holder by reflection, through a (Context, View) constructor or
 * else a (View) one; the holder class must be static.
 */
public abstract class JSACustomCursorRecyclerAdapter<H extends JSACustomViewHolder> extends CursorRecyclerAdapter<H> {

	private final Class<H> viewHolderClass;
	private final Context context;
	private final int[] layoutIds;
	private final LayoutInflater inflater;

	public JSACustomCursorRecyclerAdapter(Class<H> viewHolderClass, Context context, Cursor cursor, int layoutId) {
		this(viewHolderClass, context, cursor, new int[] {layoutId});
	}

	public JSACustomCursorRecyclerAdapter(Class<H> viewHolderClass, Context context, Cursor cursor, int[] layoutIds) {
		super(cursor);
		this.viewHolderClass = viewHolderClass;
		this.context = context;
		this.layoutIds = layoutIds;
		this.inflater = LayoutInflater.from(context);
	}

	public Context getContext() {
		return context;
	}

	@Override
	public H onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(layoutIds[viewType], parent, false);

		try {
			try {
				Constructor<H> constructor = viewHolderClass.getDeclaredConstructor(Context.class, View.class);
				constructor.setAccessible(true);
				return constructor.newInstance(context, view);
			} catch (NoSuchMethodException e) {
				Constructor<H> constructor = viewHolderClass.getDeclaredConstructor(View.class);
				constructor.setAccessible(true);
				return constructor.newInstance(view);
			}
		} catch (Exception e) {
			throw new IllegalStateException("error creating view holder, ensure holder class is static: " + viewHolderClass, e);
		}
	}

}
