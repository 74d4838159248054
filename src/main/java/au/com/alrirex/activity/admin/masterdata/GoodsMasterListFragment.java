/*
 * Lists goods in a drag-sortable list with one header row per category, a total stock value and a
 * search box. loadItems puts active or all goods on the activity. The inner adapter's setItems
 * keeps that list for searching and flattens it into header and goods rows. A header is a blank
 * Goods with only a name and a null id, and the null id marks it as a disabled row of view type 0.
 * Search text runs the adapter's filter, whose result is regrouped the same way, and refreshing
 * the list clears the search box.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.Goods;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.PriceCalculator;
import au.com.alrirex.util.widget.LazyImageLoader;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.tapgroom.R;

public class GoodsMasterListFragment extends MasterDataListFragment {
    /**
     * Set when the options menu is built and null before that, which onListRefreshed checks.
     */
    SearchView searchView;
    private SearchView.OnQueryTextListener queryListener;

    @Override
    protected void onListRefreshed() {
        super.onListRefreshed();
        if (searchView != null) {
            // Clears the old search text without submitting it, so the reloaded list is not left
            // under a stale query.
            searchView.setQuery(null, false);
        }
    }

    @Override
    protected void loadItems(boolean activeOnly) {
        // activeOnly selects GoodsMasterMgr.list, otherwise listAll; the double cast through raw
        // List only retypes the goods list for the shared entities field.
        if (activeOnly) {
            ((MasterDataActivity) getActivity()).entities = (List<BaseEntity>) (List) GoodsMasterMgr
                    .list();
        } else {
            ((MasterDataActivity) getActivity()).entities = (List<BaseEntity>) (List) GoodsMasterMgr
                    .listAll();
        }
    }

    @Override
    protected void createAdapter() {
        adapter = new GoodsMasterListAdapter(getActivity());
    }

    @Override
    protected void inflateListLayout(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater
                .inflate(R.layout.goods_master_list_fragment, container, false);
        listView = (DragSortListView) rootView.findViewById(R.id.GoodsListView);
        // The barcode header is hidden on phones, matching the rows, which hide their barcode cell
        // there too.
        if(!BaseApplication.isTablet) {
            rootView.findViewById(R.id.header_barcode).setVisibility(View.GONE);
        }
        // The commission header is hidden for the TapPos flavour, matching the hidden commission
        // cell in each row.
        if (AppFlavor.isTapPos()) {
            rootView.findViewById(R.id.commission_header_label).setVisibility(View.GONE);
        }
    }

    void showTotalValue(double totalValue) {
        ((TextView) rootView.findViewById(R.id.total_value)).setText(FormatUtil
                .formatNumber(totalValue));
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here and in onCreate so the fragment instance, with its adapter and search state, is
        // kept across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    // define grouped list adapter
    private class GoodsMasterListAdapter extends MasterDataListAdapter implements Filterable {
        private LazyImageLoader imageLoader;
        private int thumbnailSize;
        /**
         * Unfiltered goods from the last setItems, kept as the search source; items holds the
         * grouped rows actually shown.
         */
        List<Goods> items2; // for search
        private GoodsMasterListFilter filter;

        public GoodsMasterListAdapter(Context context) {
            super(context);
            imageLoader = new LazyImageLoader(LazyImageLoader.ImageType.ImageTypeGoodsMaster, getActivity());
        }

        /**
         * Rebuilds items from a goods list expected in category order. A header goes before index
         * 0, and before each goods whose non-null category id differs from the previous goods' id.
         * A goods with no category therefore starts a header only at index 0, labelled not
         * classified. For goods A (category 1), B (category 1) and C (category 2), the rows are
         * header, A, B, header, C.
         */
        private void regroupItems(List<BaseEntity> newItems) {
            items.clear();
            double total = 0;

            Integer preCatId = null;
            for (int index = 0; index < newItems.size(); index++) {
                Goods gm = (Goods) newItems.get(index);
                if (index == 0 || gm.getCategoryId() != null
                        && !gm.getCategoryId().equals(preCatId)) {
                    Goods group = new Goods();
                    if (gm.getCategoryId() == null) {
                        group.setName(context.getString(R.string.not_classified));
                    } else {
                        group.setName(gm.getCategory().getCategoryName());
                    }
                    items.add(group);
                }
                items.add(gm);

                preCatId = gm.getCategoryId();

                // Goods missing stock or price add nothing; stock 3 at price 2.5 adds 7.5 to the
                // total.
                if (gm.getStock() != null && gm.getPrice() != null) {
                    total = total + (gm.getStock() * gm.getPrice());
                }
            }
            // The total shown covers only the goods passed in, so a search narrows it to the
            // matching goods.
            AppLog.logDebug("GoodsMasterListFragment", "gropedGMList.size " + items.size());

            // display total
            showTotalValue(total);
            notifyDataSetChanged();
        }

        @Override
        public void setItems(List<BaseEntity> newItems) {
            // Kept before regrouping so later searches filter the full set, not a previous result.
            items2 = (List<Goods>) (List) newItems;
            regroupItems(newItems);
        }

        @Override
        public void moveItem(int fromPosition, int toPosition) {
            // Position 0 is always a header row, so nothing can be dropped above the first
            // category.
            if (fromPosition == toPosition || toPosition == 0) {
                return;
            }
            // A move goes ahead only onto a goods row, not a header, in the same category, with
            // the ids compared null-safely. GoodsMasterMgr.copy then applies it, and the list
            // reloads from the store.
            if (getItem(toPosition).getId() != null
                    && Objects.equals(getItem(fromPosition).getCategoryId(), getItem(toPosition).getCategoryId())) {
                GoodsMasterMgr.copy(getItem(fromPosition), getItem(toPosition));
                callbacks.showList();
            } else {
                showError(getString(R.string.msg_can_not_move_item_to_different_category));
            }
        }

        @Override
        public Goods getItem(int position) {
            return (Goods) items.get(position);
        }

        public boolean isSectionHeader(int position) {
            // Headers are exactly the disabled rows, those with a null id.
            return !isEnabled(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new GoodsMasterListFilter();
            }
            return filter;
        }

        @Override
        public long getItemId(int position) {
            // Header rows have no id and report 0.
            return getItem(position).getId() == null ? 0 : getItem(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            if (isSectionHeader(position)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Two view types keep the header and goods layouts from being recycled into each
            // other.
            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    convertView = inflater
                            .inflate(R.layout.listview_section_header, null);

                }
                ((TextView) convertView.findViewById(R.id.section_name))
                        .setText(((Goods)getItem(position)).getName());
            } else {
                GoodsListViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.goods_master_list_record, parent, false);
                    holder = new GoodsListViewHolder();

                    holder.barcode = (TextView) convertView
                            .findViewById(R.id.barcode);
                    holder.goodsName = (TextView) convertView
                            .findViewById(R.id.goods_name);
                    holder.tax = (TextView) convertView
                            .findViewById(R.id.tax);
                    holder.stock = (TextView) convertView
                            .findViewById(R.id.stock);
                    holder.price = (TextView) convertView
                            .findViewById(R.id.price);
                    holder.value = (TextView) convertView
                            .findViewById(R.id.value);
                    holder.commissionRate = (TextView) convertView
                            .findViewById(R.id.commission_rate);
                    holder.image = (ImageView) convertView.findViewById(R.id.image);
                    // Cells hidden here stay hidden on recycled rows, since every goods row comes
                    // from this inflate path.
                    if(!BaseApplication.isTablet) {
                        holder.barcode.setVisibility(View.GONE); // hide on Android phone
                    }
                    if (AppFlavor.isTapPos()) {
                        holder.commissionRate.setVisibility(View.GONE);
                    }

                    convertView.setTag(holder);
                } else {
                    holder = (GoodsListViewHolder) convertView.getTag();
                }

                // fill data
                Goods goods = (Goods) getItem(position);
                holder.barcode.setText(goods.getBarcode());
                holder.goodsName.setText(goods.getName());
                holder.price.setText(FormatUtil
                        .formatNumber(goods.getPrice()));

                // show tax
                double taxAmount = Preferences.isTaxInclusiveFlg() ? PriceCalculator.extractTax(goods
                        .getPrice(), goods.getTaxRate().getRate()).doubleValue() : PriceCalculator.calculateTax(
                        goods.getPrice(), goods.getTaxRate().getRate()).doubleValue();
                // With tax-inclusive prices the tax is extracted from the price; otherwise it is
                // calculated on the price. Both use the goods' tax rate.
                holder.tax.setText(FormatUtil.formatNumber(Double.valueOf(taxAmount)));

                holder.stock.setText(FormatUtil.integerToString(goods.getStock()));
                // Stock below the replenish point shows in bold red. Otherwise the colour is reset
                // from the price cell and the typeface is reset, since a recycled row may still
                // carry the warning style.
                if (goods.getReplenishPoint() != null
                        && goods.getReplenishPoint() > goods.getStock()) {
                    holder.stock.setTextColor(Color.RED);
                    holder.stock.setTypeface(null, Typeface.BOLD);

                } else {
                    holder.stock.setTextColor(holder.price.getCurrentTextColor());
                    holder.stock.setTypeface(Typeface.DEFAULT);
                }
                // Row value is stock times price: 4 at 2.5 gives 10.0 before formatting.
                holder.value.setText(FormatUtil.formatNumber(Double.valueOf(goods.getStock()*goods.getPrice())));
                // A rate of null or 0 shows not available, and 12.5 shows as 12.5%.
                if(goods.getCommissionRate() == null || goods.getCommissionRate() == 0) {
                    holder.commissionRate.setText(context.getString(R.string.not_available));
                } else {
                    holder.commissionRate.setText(Double.toString(goods.getCommissionRate()) + "%");
                }

                setRowBackground(convertView, goods);

                // set photo
                if(FormatUtil.isEmpty(goods.getPhotoFile())) {
                    // Without a photo the loader gets null and the click is removed, so a reused
                    // row shows no stale image or zoom action.
                    imageLoader.loadImage(null, holder.image);
                    holder.image.setOnClickListener(null);
                    holder.image.setClickable(false);
                } else {
                    AppLog.logDebugFormatted("GoodsMasterListFragment", "Set photo %s %d", goods.getPhotoFile(),
                            thumbnailSize);

                    // Only the file name goes to the loader; the zoom dialog opens the full file
                    // under the goods directory.
                    final File photoFile = new File(AppConfig.goodsDir, goods.getPhotoFile());
                    imageLoader.loadImage(photoFile.getName(), holder.image);
                    holder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ImageUtil.showZoomDialog(getActivity(), photoFile).show();
                        }
                    });
                }
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled rows cannot be clicked or selected in the list.
            return getItem(position).getId() != null;
        }

        @Override
        public void notifyDataSetChanged() {
            imageLoader.clearCache();
            super.notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false tells the list that some rows, the headers, are disabled.
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        class GoodsListViewHolder {
            TextView barcode;
            TextView goodsName;
            TextView tax;
            TextView price;
            TextView value;
            TextView stock;
            TextView commissionRate;
            ImageView image;
        }

        public class GoodsMasterListFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                AppLog.logDebugFormatted("GoodsMasterListFragment", "filtering with %s", constraint);
                FilterResults results = new FilterResults();
                if (constraint == null || constraint.length() == 0) {
                    AppLog.logDebug("GoodsMasterListFragment", "filter with empty");
                    // An empty or null constraint restores the stored full list.
                    results.values = items2;
                } else {
                    List<Goods> filteredList = new ArrayList<Goods>();
                    // Case-insensitive substring match on the name; this runs off the main thread,
                    // while publishResults regroups on it.
                    for (BaseEntity temp : items2) {
                        Goods gm = (Goods) temp;
                        if (gm.getName().toLowerCase()
                                .contains(constraint.toString().toLowerCase())) {
                            AppLog.logDebugFormatted("GoodsMasterListFragment", "filter hit : %s", gm.getName());
                            filteredList.add(gm);
                        }
                    }
                    results.values = filteredList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Regrouping resets items and the total, then refreshes the list.
                regroupItems((List<BaseEntity>) results.values);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search action is made visible for this list.
        MenuItem menuItem = menu.findItem(R.id.action_search).setVisible(true);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (menuItem != null) {
            searchView = (SearchView) menuItem.getActionView();
        }
        // The listener is attached only when the menu item has a SearchView as its action view.
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            queryListener = new SearchView.OnQueryTextListener() {
                // Each text change filters the list right away; returning true marks the change as
                // handled.
                @Override
                public boolean onQueryTextChange(String query) {
                    AppLog.logInfo("onQueryTextChange", query);
                    ((GoodsMasterListAdapter) adapter).getFilter().filter(query);
                    return true;
                }

                // Returning false leaves a submitted query to the SearchView's default handling,
                // since filtering has already run on the text change.
                @Override
                public boolean onQueryTextSubmit(String query) {
                    AppLog.logInfo("onQueryTextSubmit", query);
                    return false;
                }
            };
            searchView.setOnQueryTextListener(queryListener);
        }
    }
}
