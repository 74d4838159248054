/*
 * A spinner listing the active payment methods from PaymentMethodMgr, optionally headed by an
 * "all" entry when showAll is set. Selection is set and read by the method's id as a string. The
 * setSelection and getSelectedItem overrides log and then delegate to the base spinner.
 */
package au.com.alrirex.util.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import au.com.alrirex.dao.PaymentMethodMgr;
import au.com.alrirex.model.PaymentMethod;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.CommonUtil;

import java.util.List;

import net.tapgroom.R;

public class PaymentTypeSpinner extends AppCompatSpinner {

    private List<PaymentMethod> paymentTypes;
	Context context;
    
    public PaymentTypeSpinner(Context c, AttributeSet attrs) {
    	super(c, attrs);
        context = c;

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PaymentTypeSpinner);
    	boolean all = a.getBoolean(R.styleable.PaymentTypeSpinner_showAll, false);
    	a.recycle();

    	// Must run before the "all" entry is added, because that entry is inserted into this same
    	// list.
    	loadPaymentTypes();

        if(all) {
            // The "all" entry has only a name set, so its id is whatever a new PaymentMethod
            // holds.
            PaymentMethod pm = new PaymentMethod();
            pm.setName(c.getString(R.string.all));
            paymentTypes.add(0, pm);
        }

        // adapter
        ArrayAdapter<PaymentMethod> adapter = new ArrayAdapter<PaymentMethod>(c, R.layout.spinner_textview, paymentTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }
    
    private void loadPaymentTypes() {
    	paymentTypes = PaymentMethodMgr.listActive();
    }

    public void selectByCode(String id) {
    	AppLog.logDebug("PaymentTypeSpinner", "TEST 2 !!!! " + id);
		// Compares the id text with each method id converted by CommonUtil. A null id or no match
		// selects position 0, which is the "all" entry when one is present.
		for(int i = 0; i < paymentTypes.size(); i++) {
			if(id != null && id.equals(CommonUtil.integerToString(paymentTypes.get(i).getId()))) {
				setSelection(i);
				return;
			}
		}
		setSelection(0);
    }
    
    public String getSelectedPaymentTypeCode() {
    	// Gives the inverse of selectByCode: the selected method's id as text.
    	return CommonUtil.integerToString(getSelectedItem().getId());
    }

    @Override
    public void setSelection(int i) {
	    AppLog.logDebug("PaymentTypeSpinner", "TEST !!!! " + i);

    	super.setSelection(i);
    }

	@Override
	public PaymentMethod getSelectedItem() {

		AppLog.logDebug("PaymentTypeSpinner", "SELECTED ITEM toString : " + super.getSelectedItem().toString());

		return (PaymentMethod) super.getSelectedItem();
	}

	@Override
	public void setSelection(int position, boolean animate) {

		AppLog.logDebug("PaymentTypeSpinner", "setSelection : " + position);

		super.setSelection(position,animate);
	}
}
