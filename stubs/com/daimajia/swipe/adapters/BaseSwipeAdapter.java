/* Stand-in for the daimajia AndroidSwipeLayout library's BaseSwipeAdapter
 * (com.daimajia.swipe.adapters), which the registry does not serve: only the members this app
 * calls. A list adapter whose rows hold a SwipeLayout; opening one row closes the others. */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    private final Set<SwipeLayout> shownLayouts = Collections.newSetFromMap(new WeakHashMap<SwipeLayout, Boolean>());

    /** The id of the row's SwipeLayout. */
    public abstract int getSwipeLayoutResourceId(int position);

    /** Makes a new row view. */
    public abstract View generateView(int position, ViewGroup parent);

    /** Binds the row view to the item at position. */
    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
            SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
            if (swipeLayout != null) {
                shownLayouts.add(swipeLayout);
                swipeLayout.setOnOpenListener(this::closeAllExcept);
            }
        } else {
            SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
            if (swipeLayout != null) swipeLayout.close(false);
        }
        fillValues(position, v);
        return v;
    }

    public void closeAllItems() {
        for (SwipeLayout layout : shownLayouts) {
            layout.close(true);
        }
    }

    private void closeAllExcept(SwipeLayout layout) {
        for (SwipeLayout s : shownLayouts) {
            if (s != layout) s.close(true);
        }
    }
}
