/*
 * List adapter that shows one vaccination record per row and colours overdue expiry dates. It
 * reads from the base class's items list, which setItems replaces; the count, item, id and row
 * methods all index into that list.
 */
package au.com.alrirex.activity.customer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.alrirex.activity.admin.masterdata.MasterDataListAdapter;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.Vaccination;
import au.com.alrirex.util.FormatUtil;

import java.util.Date;
import java.util.List;

import net.tapgroom.R;

public class PetVaccinationListAdapter extends MasterDataListAdapter {

    @SuppressWarnings("unused")
    private final String tag = "PetVaccinationListAdapter";

    public PetVaccinationListAdapter(Context context) {
        super(context);
    }

    @Override
    public void setItems(List<BaseEntity> items) {
        // The given list becomes the adapter's list by reference, and the notification redraws the
        // rows.
        super.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Vaccination getItem(int position) {
        return (Vaccination) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // inflate
        if (view == null) {
            // A row is only inflated when there is no recycled view to reuse.
            view = inflater.inflate(R.layout.pet_vaccination_list_record, parent, false);
        }

        // find views to fill
        TextView applyDateView = (TextView) view.findViewById(R.id.apply_date);
        TextView expiryDateView = (TextView) view.findViewById(R.id.expiry_date);
        TextView vaccinationView = (TextView) view.findViewById(R.id.vaccination);
        TextView memoView = (TextView) view.findViewById(R.id.memo);

        // fill view
        Vaccination vaccination = (Vaccination) items.get(position);
        applyDateView.setText(FormatUtil.formatDate(vaccination.getApplyDate()));
        expiryDateView.setText(FormatUtil.formatDate(vaccination.getExpiryDate()));

        // An expiry date already in the past turns orange; otherwise the colour is copied from the
        // vaccination text, which undoes orange left on a recycled row. Example: expiry yesterday
        // gives orange; no expiry gives the normal colour.
        if (vaccination.getExpiryDate() != null && new Date().after(vaccination.getExpiryDate())) {
            expiryDateView.setTextColor(context.getResources().getColor(R.color.orange_a700));
        } else {
            expiryDateView.setTextColor(vaccinationView.getCurrentTextColor());
        }

        vaccinationView.setText(vaccination.getVaccination());
        memoView.setText(vaccination.getMemo());

        return view;
    }

    /**
     * Drag reordering changes nothing for vaccination rows.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
    }
}
