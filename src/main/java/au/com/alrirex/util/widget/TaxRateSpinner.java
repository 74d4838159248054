package au.com.alrirex.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import au.com.alrirex.model.TaxRate;
import au.com.alrirex.util.AppDataCache;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

/**
 * A spinner of the tax rates in the cache. A rate that is not among them (e.g. one kept on an
 * old sale) can be added to it.
 */
public class TaxRateSpinner extends AppCompatSpinner {

	private final List<TaxRate> taxRates = new ArrayList<>();
	private final ArrayAdapter<TaxRate> adapter;

	public TaxRateSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		taxRates.addAll(AppDataCache.getAccountList());
		adapter = new ArrayAdapter<>(context, R.layout.spinner_textview, taxRates);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	/** Selects the default rate for services (true) or for goods (false), else the first one. */
	public void selectDefaultTaxRate(boolean service) {
		for (int i = 0; i < taxRates.size(); i++) {
			TaxRate t = taxRates.get(i);
			if (service ? t.isServiceDefault() : t.isGoodsDefault()) {
				setSelection(i);
				return;
			}
		}
		if (!taxRates.isEmpty()) setSelection(0);
	}

	/** Selects the rate with the id; an unknown id leaves the selection as it is. */
	public void selectTaxRateById(Integer id) {
		for (int i = 0; i < taxRates.size(); i++) {
			if (id != null && id.equals(taxRates.get(i).getId())) {
				setSelection(i);
				return;
			}
		}
	}

	/** Adds the rate at the end and selects it. */
	public void addTaxRate(TaxRate taxRate) {
		taxRates.add(taxRate);
		adapter.notifyDataSetChanged();
		setSelection(taxRates.size() - 1);
	}

	public Integer getSelectedTaxRateId() {
		TaxRate t = (TaxRate) getSelectedItem();
		return t == null ? null : t.getId();
	}
}
