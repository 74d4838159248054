/*
 * Opens a pet's vaccination history as a sized dialog window. The pet is taken from the intent
 * before setup, the window is sized to the screen, and the shared edit/list master-data layout is
 * filled with vaccination fragments.
 */
package au.com.alrirex.activity.customer;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.admin.masterdata.MasterDataActivity;
import au.com.alrirex.model.Pet;

import net.tapgroom.R;

public class PetVaccinationActivity extends MasterDataActivity {

	Pet pet;
	
	@Override
	protected void preCreateSetup() {
		super.preCreateSetup();
		pet = (Pet) getIntent().getSerializableExtra("pet");
		applyDialogTheme();
	}
	
	@Override
	protected void initViews() {
		setTitle(R.string.vaccination_history);
		
		// Height is always 80% of the screen. Width is 95% on phones and 80% on tablets.
		int height = (int)(BaseApplication.screenHeight * 0.8);
		int width = (int)(BaseApplication.screenWidth * 0.8);
		if(! BaseApplication.isTablet) {
			height = (int)(BaseApplication.screenHeight * 0.8);
			width = (int)(BaseApplication.screenWidth * 0.95);
		} else {
	    	View editLayout = (View) findViewById(R.id.master_data_edit);
	    	// On tablets the zero width with weight 0.5 splits the row equally between the edit
	    	// pane and the list pane.
	    	editLayout.setLayoutParams( new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.5));
	    	
	    	View listLayout = (View) findViewById(R.id.master_data_list);
	    	listLayout.setLayoutParams( new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float)0.5));
		}
		getWindow().setLayout(width, height);
		
		Button button = (Button) findViewById(R.id.dialog_return);
		// The return button is made visible here and closes the dialog.
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }});
		
	}
	
	@Override
	protected void initFragments() {
		editFragment = new PetVaccinationEditFragment();
		listFragment = new PetVaccinationListFragment();
	}
	
}
