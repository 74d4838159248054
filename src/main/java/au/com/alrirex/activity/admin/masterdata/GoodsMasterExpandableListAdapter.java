/*
 * Shows goods grouped under their categories in an expandable list, with a search filter on goods
 * names. The constructor and every published filter result run groupGoods, which rebuilds a
 * category-to-goods map sorted by nameComparator. Group and child lookups then index that map's
 * sorted key order, so group position n is the nth key. Child rows reuse view holders and load
 * thumbnails through a LazyImageLoader whose cache is cleared on each data change. A published
 * filter result regroups the goods, refreshes the views and expands every group.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.widget.LazyImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import net.tapgroom.R;

public class GoodsMasterExpandableListAdapter extends BaseExpandableListAdapter implements Filterable {
    private int thumbnailSize;
    /**
     * Full unfiltered goods list; an empty search constraint brings it back as the filter result.
     */
    private List<Goods> goodsList;
    /**
     * Category to its goods, kept in sorted key order; the same map instance is cleared and
     * refilled on each regroup.
     */
    private SortedMap<GoodsCategory, List<Goods>> groupMap;
    private Context context;
    private ExpandableListView listView;
    private LazyImageLoader imageLoader;

    public GoodsMasterExpandableListAdapter(Context context, List<Goods> list, ExpandableListView listView) {
        this.context = context;
        this.goodsList = list;
        // The TreeMap sorts groups by nameComparator, and it also uses the comparator for key
        // equality. Categories whose view orders compare equal, or are both null, are told apart
        // by their ids, so only the same category shares a group.
        this.groupMap = new TreeMap<GoodsCategory, List<Goods>>(nameComparator);
        this.listView = listView;
        groupGoods(list);
        thumbnailSize = this.context.getResources().getDimensionPixelSize(R.dimen.goods_photo_thumbnail_size);
        imageLoader = new LazyImageLoader(LazyImageLoader.ImageType.ImageTypeGoodsMaster, context);
    }

    /**
     * Clears the map, then buckets each goods by its category, creating a list the first time a
     * category is met. Within a group, goods keep their order from the input list. Lookups go
     * through nameComparator, not equals.
     */
    private void groupGoods(List<Goods> list) {
        groupMap.clear();

        for(Goods goods: list) {
            List<Goods> gList = groupMap.get(goods.getCategory());
            if(gList == null) {
                gList = new ArrayList<Goods>();
                groupMap.put(goods.getCategory(), gList);
            }
            gList.add(goods);
        }
    }

	/**
	 * Orders groups by view order, with categories lacking a view order placed first: when only
	 * gc2 has none, returning 1 puts gc1 after it. Ties, including two categories without a view
	 * order, fall to GoodsCategory.compareIds. For view orders none, 2 and 5, the groups appear in
	 * that order.
	 */
	Comparator<GoodsCategory> nameComparator = new Comparator<GoodsCategory>() {
		public int compare(GoodsCategory gc1, GoodsCategory gc2) {

			// check objects for null
			if (gc1 == null && gc2 == null) {
				return 0;
			}

			if (gc1.getViewOrder() == null
					&& gc2.getViewOrder() == null) {
				return GoodsCategory.compareIds(gc1, gc2);
			}
            if (gc2.getViewOrder() == null) {
                return 1;
            }
            if (gc1.getViewOrder() == null) {
                return -1;
            }
            if (gc2.getViewOrder().equals(gc1.getViewOrder())) {
                return GoodsCategory.compareIds(gc1, gc2);
            }

            return gc1.getViewOrder().compareTo(gc2.getViewOrder());
		}
	};

    @Override
    public Object getChild(int groupPos, int childPos) {
        // Resolves the group's category by position first, then indexes that category's goods
        // list.
        return groupMap.get(getGroup(groupPos)).get(childPos);
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        return ((Goods) getChild(groupPos, childPos)).getId();
    }

    @Override
    public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
        GoodsExpandableViewHolder holder;

        if (convertView == null) {
            convertView =
                    LayoutInflater.from(context).inflate(
                            R.layout.goods_master_list_record, null);
            holder = new GoodsExpandableViewHolder();

            holder.barcode = (TextView) convertView.findViewById(R.id.barcode);
            // On phones the barcode text is set to the smaller dimension; tablets keep the
            // layout's size.
            if(!BaseApplication.isTablet) {
                holder.barcode.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.smaller_text_size));
            }
            holder.goodsName = (TextView) convertView.findViewById(R.id.goods_name);
            holder.tax = (TextView) convertView.findViewById(R.id.tax);
            holder.stock = (TextView) convertView.findViewById(R.id.stock);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.image = (ImageView) convertView.findViewById(R.id.image);

            // Columns this list does not fill are hidden once, when the row is first inflated;
            // recycled rows keep that state.
            convertView.findViewById(R.id.tax_text).setVisibility(View.GONE);
            convertView.findViewById(R.id.drag_handle).setVisibility(View.GONE);

            convertView.findViewById(R.id.value).setVisibility(View.GONE);
            convertView.findViewById(R.id.commission_rate).setVisibility(View.GONE);

            convertView.setTag(holder);

        } else {
            holder = (GoodsExpandableViewHolder) convertView.getTag();
        }

        Goods goods = (Goods) getChild(groupPos, childPos);

        holder.barcode.setText(goods.getBarcode());
        holder.goodsName.setText(goods.getName());
        holder.price.setText(FormatUtil
                .formatNumber(goods.getPrice()));
        holder.stock.setText(FormatUtil.integerToString(goods.getStock()));

        AppLog.logDebugFormatted("GoodsMasterExpandableListAdapter", "get view %d image %s %s", goods.getId(), goods.getPhotoFile(), goods
                .getName());
        // Without a photo the loader is given null and the click is removed, so a recycled row
        // does not keep the previous goods' image or zoom action.
        if(FormatUtil.isEmpty(goods.getPhotoFile())) {
            imageLoader.loadImage(null, holder.image);
            holder.image.setOnClickListener(null);
            holder.image.setClickable(false);
        } else {
            // The loader takes only the file name, while the zoom dialog needs the full path under
            // the goods directory.
            final File photoFile = new File(AppConfig.goodsDir, goods.getPhotoFile());
            imageLoader.loadImage(photoFile.getName(), holder.image);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageUtil.showZoomDialog(context, photoFile).show();
                }
            });
        }
        // Goods with a delete timestamp get the fixed colour. The rest get 0, which is
        // transparent, so a recycled row does not keep the deleted shading.
        convertView.setBackgroundColor(goods.getDeleteTstamp() != null ? 0xffcccccc : 0);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPos) {
        // Copies the sorted keys to an array on each call to turn a position into a category;
        // getGroup, getGroupId and getGroupView use the same lookup.
        return groupMap.get(groupMap.keySet().toArray(new GoodsCategory[0])[groupPos]).size();
    }

    private GoodsExpandableFilter filter;

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new GoodsExpandableFilter();
        }
        return filter;
    }

    @Override
    public Object getGroup(int groupPos) {
        return groupMap.keySet().toArray(new GoodsCategory[0])[groupPos];
    }

    @Override
    public int getGroupCount() {
        return groupMap.size();
    }

    @Override
    public long getGroupId(int groupPos) {
        GoodsCategory gc = groupMap.keySet().toArray(new GoodsCategory[0])[groupPos];
        // A group without a category, or whose category has no id, reports id 0.
        return gc == null || gc.getId() == null ? 0 : gc.getId();
    }

    @Override
    public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
        // With a single group the header is a zero-height view, so the list looks flat while the
        // group itself still exists.
        if(getGroupCount() == 1) {
            // show nothing when there is only one group
            View nullView = new View(context);
            AbsListView.LayoutParams layout = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
            nullView.setLayoutParams(layout);
            return nullView;
        }
        // always inflate a new section header
        LayoutInflater inflater = LayoutInflater.from(context);
        View headerView = inflater.inflate(R.layout.listview_section_header, null);

        TextView sectionName = (TextView) headerView.findViewById(R.id.section_name);
        AppLog.logDebugFormatted("GoodsMasterExpandableListAdapter", "sectionName null ? %b", sectionName == null);

        // indent the section name
        sectionName.setPadding((int) (BaseApplication.density * 32.0F), 0, 0, 0);

        GoodsCategory category = groupMap.keySet().toArray(new GoodsCategory[0])[groupPos];
        // A category with no id is labelled with the not-classified string instead of its name.
        sectionName.setText(category.getId()==null?context.getString(R.string.not_classified):category.getCategoryName());
        return headerView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from goods and category ids, with 0 for a group without a category id.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing the image cache before the refresh makes rebound rows load their thumbnails
        // again.
        imageLoader.clearCache();
        super.notifyDataSetChanged();
    }

    static class GoodsExpandableViewHolder {
        TextView barcode;
        TextView goodsName;
        TextView tax;
        TextView price;
        TextView stock;
        ImageView image;
    }

    public class GoodsExpandableFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            AppLog.logDebugFormatted("GoodsMasterExpandableListAdapter", "filtering with %s", constraint);
            FilterResults results = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                AppLog.logDebug("GoodsMasterExpandableListAdapter", "filter with empty");
                results.values = goodsList;
            } else {
                List<Goods> filteredList = new ArrayList<Goods>();
                for (Goods goods : goodsList) {
                    if (goods.getName().toLowerCase()
                            .contains(constraint.toString().toLowerCase())) {
                        AppLog.logDebugFormatted("GoodsMasterExpandableListAdapter", "filter hit : %s", goods.getName());
                        filteredList.add(goods);
                    }
                }
                results.values = filteredList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Regrouping changes the shared map, so it happens here on the main thread, before the
            // views are told to refresh.
            groupGoods((List<Goods>)results.values);
            notifyDataSetChanged();

            // expand all
            for(int i = 0; i < getGroupCount(); i++) {
                // Groups are expanded by index after the refresh, since the new map may hold a
                // different number of groups.
                listView.expandGroup(i);
            }
        }
    }
}
