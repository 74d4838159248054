/*
 * Backs a reorderable list of item categories of one category type. setItems swaps in the entity
 * list and getView draws each row with its id and name. A drag that ends on another row passes
 * both categories and the type to ItemCategoryMgr.copyCategory, then asks the callbacks to reload
 * the list.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.dao.ItemCategoryMgr;

import java.util.List;

import net.tapgroom.R;

public class ExpenseCategoryListAdapter extends MasterDataListAdapter {
    private final String tag = "ExpenseCategoryListAdapter";
    /**
     * Passed unchanged to ItemCategoryMgr.copyCategory with every move.
     */
    int categoryType;

    public ExpenseCategoryListAdapter(Context context, int categoryType) {
        super(context);
        this.categoryType = categoryType;
    }

    @Override
    public void setItems(List<BaseEntity> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        // Dropping a row back where it started needs no store call and no reload.
        if (fromPosition == toPosition)
            return;
        ItemCategoryMgr.copyCategory(getItem(fromPosition), getItem(toPosition), categoryType);
        // The shown list is not reordered here; reloading through the callbacks shows whatever the
        // store now holds.
        callbacks.showList();
    }

    @Override
    public GoodsCategory getItem(int position) {
        return (GoodsCategory) items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return ((GoodsCategory) items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_category_list_record, parent, false);
        }
        GoodsCategory category = (GoodsCategory) items.get(position);
        ((TextView) convertView.findViewById(R.id.id)).setText(((Integer) category.getId()).toString());
        ((TextView) convertView.findViewById(R.id.name)).setText(category.getCategoryName());
        setRowBackground(convertView, category);

        return convertView;
    }
}
