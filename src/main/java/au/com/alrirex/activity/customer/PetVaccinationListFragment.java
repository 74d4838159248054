/*
 * Lists the vaccinations of the PetVaccinationActivity's current pet through the master-data list
 * framework. loadItems stores the records in the activity's shared entities list, and
 * PetVaccinationListAdapter draws them inside a drag-sort list view.
 */
package au.com.alrirex.activity.customer;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import au.com.alrirex.activity.admin.masterdata.MasterDataActivity;
import au.com.alrirex.activity.admin.masterdata.MasterDataListFragment;
import au.com.alrirex.dao.PetVaccinationMgr;
import au.com.alrirex.model.BaseEntity;

import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

import net.tapgroom.R;

public class PetVaccinationListFragment extends MasterDataListFragment {

    @Override
    protected void loadItems(boolean refresh) {
        // Records are chosen by the activity's current pet, which the edit fragment's spinner can
        // change.
        PetVaccinationActivity activity = (PetVaccinationActivity) getActivity();
        ((MasterDataActivity) getActivity()).entities = (List<BaseEntity>) (List) PetVaccinationMgr.listByPet(activity.pet.getId());
    }

    @Override
    protected void inflateListLayout(LayoutInflater inflater, ViewGroup container) {
        // inflate view
        rootView = inflater.inflate(R.layout.pet_vaccination_list, container, false);
        listView = (DragSortListView) rootView.findViewById(R.id.vaccination_history);
    }

    @Override
    protected void createAdapter() {
        adapter = new PetVaccinationListAdapter(getActivity());
    }

}
