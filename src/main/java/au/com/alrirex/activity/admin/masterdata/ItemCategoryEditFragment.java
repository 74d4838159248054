/*
 * Edits one item category of the type held by the hosting ItemCategoryActivity, and passes that
 * type to every ItemCategoryMgr call. fillInputs shows a chosen category's id and name, and
 * saveEntity checks the name, then inserts or updates. A delete is allowed only when no goods,
 * expense or service menu record, according to the type, still uses the category.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.GoodsCategory;
import au.com.alrirex.dao.ExpenseMgr;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.ItemCategoryMgr;
import au.com.alrirex.dao.ServiceMenuMasterMgr;
import au.com.alrirex.util.FormatUtil;

import net.tapgroom.R;

// shared edit fragment for goods, expense and service menu categories
public class ItemCategoryEditFragment extends MasterDataEditFragment {
    TextView idText;
    EditText nameEdit;

    @Override
    protected void deleteEntity() {
        ItemCategoryMgr.deleteCategory((GoodsCategory) targetEntity,
                ((ItemCategoryActivity) getActivity()).categoryType);
    }

    @Override
    protected boolean canDelete() {
        // Any other type leaves delete true and entityName null, so no usage check is made.
        int type = ((ItemCategoryActivity) getActivity()).categoryType;
        String entityName = null;
        boolean delete = true;

        // 1: goods, 2: expense, 3: service menu
        if (type == 1) {
            entityName = getString(R.string.goods);
            delete = GoodsMasterMgr.listByCategory(targetEntity.getId())
                    .size() == 0;

        } else if (type == 2) {
            entityName = getString(R.string.expense);
            delete = ExpenseMgr.listByCategory(targetEntity.getId()).size() == 0;

        } else if (type == 3) {
            entityName = getString(R.string.service_menu);
            delete = ServiceMenuMasterMgr.listByCategory(targetEntity.getId())
                    .size() == 0;

        }
        // parentDeleteMessage is formatted with the category name, then the kind of record that
        // still uses it.
        if (!delete)
            showError(String.format(parentDeleteMessage, ((GoodsCategory) targetEntity)
                    .getCategoryName(), entityName));

        return delete;
    }

    @Override
    protected void clearInputs() {
        idText.setText("");
        nameEdit.setText("");
    }

    @Override
    protected void onActivationToggled() {
        // Stores targetEntity through updateCategory after the activation toggle.
        ItemCategoryMgr.updateCategory((GoodsCategory) targetEntity, ((ItemCategoryActivity) getActivity()).categoryType);
    }

    @Override
    protected void bindInputs(Bundle savedInstanceState) {
        // The id is shown in a TextView, not an EditText, so only the name can be edited.
        idText = (TextView) rootView.findViewById(R.id.id);
        nameEdit = (EditText) rootView.findViewById(R.id.name);

    }

    @Override
    protected void saveEntity(boolean newItem) {
        GoodsCategory category = (GoodsCategory) targetEntity;

        // validation
        if (FormatUtil.isEmpty(nameEdit)) {
            // An empty name stops the save with an error that names the field; nothing is stored.
            showError(getString(R.string.msg_mandate_common,
                    getString(R.string.name)));
            return;
        }
        // save new category
        if (newItem)
            category = new GoodsCategory();
        // A new item gets a fresh GoodsCategory, so only the typed name is set on it; an edit
        // changes targetEntity in place.
        category.setCategoryName(nameEdit.getText().toString());
        if (newItem) {
            ItemCategoryMgr.insertCategory(category, ((ItemCategoryActivity) getActivity()).categoryType);
        } else {
            ItemCategoryMgr.updateCategory(category, ((ItemCategoryActivity) getActivity()).categoryType);
        }

        Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
        // After a save the toast confirms it and the form is reset for the next entry.
        resetForm();
    }

    @Override
    protected void fillInputs(BaseEntity entity) {
        GoodsCategory category = (GoodsCategory) entity;
        idText.setText(((Integer) category.getId()).toString());
        nameEdit.setText(category.getCategoryName());

    }

    @Override
    protected void inflateLayout(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.item_category_edit_fragment, container, false);
    }
}
