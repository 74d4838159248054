/*
 * Backs an expandable list of service menus grouped under their goods categories, used either to
 * browse every menu with one row highlighted or to pick menus for a booking, optionally with
 * per-item quantities. The constructors load the items, then regroup builds a sorted
 * category-to-menus map that every group and child lookup reads by position. The shared
 * selectedIds list holds the selection: each tap of plus or minus adds or removes one id, and a
 * row's quantity is the count of its id in that list. The filter searches the full item list,
 * regroups the matches and expands every group through the list view captured while rendering.
 */
package au.com.alrirex.activity.schedule;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.dao.ServiceMenuMasterMgr;
import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.LabelLookup;
import au.com.alrirex.util.widget.ServiceMenuIconView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import net.tapgroom.R;

public class ServiceMenuSelectListAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * MODE_LIST_ALL shows every menu with the quantity controls hidden and can highlight one row;
     * MODE_BOOKING is used for selecting menus.
     */
    enum Mode { MODE_LIST_ALL, MODE_BOOKING }

    private Context context;
    private LayoutInflater inflater;
    /**
     * Keyed by category in groupComparator order; a TreeMap treats two categories that compare as
     * 0 as the same key, so their menus end up in one group.
     */
    private SortedMap<GoodsCategory, List<ServiceMenu>> groups;
    /**
     * The unfiltered source for regrouping and for every filter pass, while groups may hold only a
     * filtered subset.
     */
    private List<ServiceMenu> items; // all items
    /**
     * Mutated in place by the plus and minus buttons, e.g. [5, 5, 9] means menu 5 twice and menu 9
     * once.
     */
    private List<Integer> selectedIds; // ids of selected items, one entry per quantity
    /**
     * Only read in MODE_LIST_ALL; with -1 no row is tinted unless a menu has that id.
     */
    private int highlightedId = -1;
    /**
     * Assigned from the parent the first time a group or child view is built; publishResults uses
     * it to expand groups.
     */
    private ExpandableListView listView; // needed in order to expand group view when it's collapsed.
    private boolean showQuantity;
    private Mode mode;


    private IconDrawable plusIcon ;
    private IconDrawable minusIcon ;

    // constructor for service menu list/view
    public ServiceMenuSelectListAdapter(Context context, int highlightedId) {
        // Browse mode starts with an empty selection and no gender filter, then records the row to
        // highlight.
        this(context, new ArrayList<Integer>(), null, false, Mode.MODE_LIST_ALL);
        this.highlightedId = highlightedId;
    }

    // constructor for selecting service
    public ServiceMenuSelectListAdapter(Context context, List<Integer> selectedIds, String genderCode, boolean showQuantity) {
        this(context, selectedIds, genderCode, showQuantity, Mode.MODE_BOOKING);
    }

    private ServiceMenuSelectListAdapter(Context context, List<Integer> selectedIds, String genderCode, boolean showQuantity, Mode mode) {
       this.context = context;
       this.mode = mode;
       inflater = (LayoutInflater) this.context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

       // all service menu or select
        if (mode == Mode.MODE_LIST_ALL) {
            // Passing null lists the menus of every gender.
            items = ServiceMenuMasterMgr.listByGenderCode(null);
        } else if (showQuantity) {
            // With quantities, every menu for the gender is listed so any of them can be added;
            // the two icons are built once and shared by all rows.
            items = ServiceMenuMasterMgr.listByGenderCode(genderCode);
            plusIcon = new IconDrawable("fa-plus", 24, this.context.getResources().getColor(R.color.cyan_500), this.context);
            minusIcon = new IconDrawable("fa-minus", 24, this.context.getResources().getColor(R.color.cyan_500), this.context);
        } else { // selected items
            // Without quantities only the already selected menus are listed: repeated ids collapse
            // to one row and ids missing from the cache are skipped, so [5, 5, 9] with 9 uncached
            // gives a single row for menu 5.
            items = new ArrayList<>();
            List<Integer> itemIds = new ArrayList<>();
            for (Integer id : selectedIds) {
                ServiceMenu menu = AppDataCache.getItem(id);
                if (itemIds.contains(id) || menu == null) {
                    continue;
                }
                items.add(menu);
                itemIds.add(id);
            }
        }
        // Stored by reference with no copy, so the caller's list sees every change the buttons
        // make.
        this.selectedIds = selectedIds;
        this.showQuantity = showQuantity;
        // The comparator must be set before regroup puts the first key.
        groups = new TreeMap<>(groupComparator);
        regroup(items);
    }

    // group items by category
    private void regroup(List<ServiceMenu> items) {
        // Clearing first lets loadItems and the filter rerun this without keeping groups from an
        // earlier item list.
        groups.clear();
        for(ServiceMenu menu: items) {
            // Menus keep their list order inside each category; the categories themselves are
            // ordered by the map.
            List<ServiceMenu> group = groups.get(menu.getCategory());
            if (group == null) {
                group = new ArrayList<>();
                groups.put(menu.getCategory(), group);
            }
            group.add(menu);
        }
    }

    public List<Integer> getSelectedIds() { return selectedIds; }

    // load items of gender code and regroup them
    public void loadItems(String genderCode) {
        // Replaces the full list, so later filter passes search the new gender's menus.
        items = ServiceMenuMasterMgr.listByGenderCode(genderCode);
        regroup(items);
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        // Group ids come from category ids and child ids from menu ids.
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The group position is mapped through the sorted key order, so this agrees with getGroup.
        return groups.get(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return ((ServiceMenu)getChild(groupPosition, childPosition)).getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        if (listView == null) {
            listView = (ExpandableListView) parent;
        }
        final ServiceMenu item = (ServiceMenu) getChild(groupPosition, childPosition);
        final ViewHolder vh;
        // Inflation and setup run only for new rows; showQuantity and mode never change after
        // construction, so a recycled row already has the right setup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.service_menu_select_list_record, null);

            vh = new ViewHolder();
            vh.qtyView = (TextView)convertView.findViewById(R.id.qty);
            vh.iconView = (ServiceMenuIconView)convertView.findViewById(R.id.icon);
            vh.nameView = (TextView)convertView.findViewById(R.id.name);
            vh.genderView = (TextView)convertView.findViewById(R.id.gender);
            vh.lengthView = (TextView)convertView.findViewById(R.id.length);
            vh.feeView = (TextView)convertView.findViewById(R.id.fee);
            vh.plusButton = (ImageView)convertView.findViewById(R.id.qty_plus);
            vh.minusButton = (ImageView)convertView.findViewById(R.id.qty_minus);

            // setup view
            if (showQuantity) {
                // Added once per inflated row, so recycled rows gather no extra watchers; whenever
                // the count changes it turns bold orange above 0, otherwise normal weight in the
                // length view's color.
                vh.qtyView.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
                        // no action
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // no action
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (Integer.parseInt(s.toString()) > 0) {
                            vh.qtyView.setTextColor(ServiceMenuSelectListAdapter.this.context.getResources().getColor(R.color.orange_a700));
                            vh.qtyView.setTypeface(null, Typeface.BOLD);
                        } else {
                            vh.qtyView.setTextColor(vh.lengthView.getCurrentTextColor());
                            vh.qtyView.setTypeface(Typeface.DEFAULT);
                        }
                    }
                });
                vh.plusButton.setImageDrawable(plusIcon);
                vh.minusButton.setImageDrawable(minusIcon);
            }
            // INVISIBLE keeps the plus button's space in the row, while GONE drops the minus
            // button entirely.
            vh.plusButton.setVisibility(showQuantity ? View.VISIBLE : View.INVISIBLE);
            vh.minusButton.setVisibility(showQuantity ? View.VISIBLE : View.GONE);
            if (AppFlavor.isTapGroom()) {
                vh.genderView.setVisibility(View.GONE); // hide gender
            }
            // Browse mode hides every quantity control whatever showQuantity is.
            if (mode == Mode.MODE_LIST_ALL) {
                vh.plusButton.setVisibility(View.GONE);
                vh.minusButton.setVisibility(View.GONE);
                vh.qtyView.setVisibility(View.GONE);
            }
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // The quantity is the number of times this menu's id occurs, e.g. 2 for menu 5 in [5, 5,
        // 9]; setting the text also triggers the watcher above.
        int qty = 0;
        for(Integer id : selectedIds) {
            if (item.getId().equals(id)) {
                qty++;
            }
        }
        vh.qtyView.setText(Integer.toString(qty));
        vh.iconView.setImage(item);
        vh.nameView.setText(item.getMenu());
        vh.genderView.setText(LabelLookup.getLabelByCode(item.getGenderCode()));
        vh.feeView.setText(FormatUtil.formatNumberWithCurrency(item.getPrice(), true));
        vh.lengthView.setText(FormatUtil.formatDuration(item.getDefaultLength(), context));
        // Listeners are replaced on every bind so a recycled row acts on its current item; the
        // shown count and selectedIds are changed directly, without notifyDataSetChanged.
        vh.plusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int qty = Integer.parseInt(vh.qtyView.getText().toString()) +1;
                vh.qtyView.setText(Integer.toString(qty));
                selectedIds.add(item.getId());
            }
        });
        vh.minusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shown count is clamped at 0; remove(Object) drops the first matching id and
                // leaves the list unchanged when there is none.
                int qty = Integer.parseInt(vh.qtyView.getText().toString()) -1;
                if (qty <= 0) {
                    vh.qtyView.setText("0");
                } else {
                    vh.qtyView.setText(Integer.toString(qty));
                }
                selectedIds.remove(item.getId());
            }
        });

        // Both colors are set because a recycled row may have been highlighted before.
        if (mode == Mode.MODE_LIST_ALL) {
            if (item.getId() == highlightedId) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.cyan_50));
            } else {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Same position-to-key lookup as getGroup, through the sorted key array.
        return groups.get(groups.keySet().toArray(new GoodsCategory[0])[groupPosition]).size();
    }

    private ServiceMenuFilter filter;

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ServiceMenuFilter();
        }
        return filter;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The key array is rebuilt on each call, so position i is the i-th category in
        // groupComparator order.
        return groups.keySet().toArray(new GoodsCategory[0])[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        GoodsCategory group = groups.keySet().toArray(new GoodsCategory[0])[groupPosition];
        // A category without an id gets group id 0.
        if (group == null || group.getId() == null) {
            return 0;
        } else {
            return group.getId();
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (listView == null) {
            listView = (ExpandableListView)parent;
        }

        if (convertView == null) {
            LayoutInflater alInflater = LayoutInflater.from(context);
            convertView = alInflater.inflate(R.layout.listview_section_header, null);
        }
        TextView nameView = (TextView)convertView.findViewById(R.id.section_name);
        // 32 dp of left indent, converted to pixels with the screen density.
        nameView.setPadding((int)(32 * BaseApplication.density), 0, 0, 0);
        GoodsCategory category = groups.keySet().toArray(new GoodsCategory[0])[groupPosition];
        // A category with a null id is labeled as not classified instead of by name.
        nameView.setText(category.getId() == null ? context.getString(R.string.not_classified) : category.getCategoryName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // for sorting group
    Comparator<GoodsCategory> groupComparator = new Comparator<GoodsCategory>() {

        // Categories with no view order sort first, ranked by id; the rest follow by ascending
        // view order, with equal orders ranked by id.
        @Override
        public int compare(GoodsCategory category, GoodsCategory other) {
            if(category == null && other == null) {
                return 0;
            }
            if((category.getViewOrder() == null) && (other.getViewOrder() == null)) {
                return GoodsCategory.compareIds(category, other);
            }
            if (other.getViewOrder() == null) {
                return 1;
            }
            if (category.getViewOrder() == null) {
                return -1;
            }
            if (other.getViewOrder().equals(category.getViewOrder())) {
                return GoodsCategory.compareIds(category, other);
            }
            return category.getViewOrder().compareTo(other.getViewOrder());
        }
    };

    // view holder for entry in list
    static class ViewHolder {
        /**
         * Looked up once at inflation and kept as the row's tag, so rebinding skips the
         * findViewById calls.
         */
        TextView qtyView;
        ServiceMenuIconView iconView;
        TextView nameView;
        TextView lengthView;
        TextView feeView;
        ImageView plusButton;
        ImageView minusButton;
        TextView genderView;
    }

    // filter class for search
    public class ServiceMenuFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            AppLog.logDebugFormatted("ServiceMenuSelectListAdapter", "filtering with %s", constraint);
            FilterResults results = new FilterResults();
            // A null or empty query restores the full item list.
            if (constraint == null || constraint.length() == 0) {
                AppLog.logDebug("ServiceMenuSelectListAdapter", "filter with empty");
                results.values = items;
            } else {
                List<ServiceMenu> filteredItems = new ArrayList<>();
                for(ServiceMenu item : items) {
                    // Case-insensitive substring match on the menu name over the full items list,
                    // e.g. "cut" matches "Haircut".
                    if(item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        AppLog.logDebugFormatted("ServiceMenuSelectListAdapter", "filter hit : %s", item.getName());
                        filteredItems.add(item);
                    }
                }
                results.values = filteredItems;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Regrouping replaces the groups that every position lookup reads before the list is
            // told to redraw.
            regroup((List<ServiceMenu>)results.values);
            AppLog.logDebugFormatted("ServiceMenuSelectListAdapter", "publishing result : %d", ((List<ServiceMenu>)results.values).size());
            notifyDataSetChanged();

            // expand all sub group
            for(int i = 0; i < getGroupCount(); i++) {
                // Expands every group so all matches are visible, using the list view captured
                // during rendering.
                listView.expandGroup(i);
            }
        }
    }
}
