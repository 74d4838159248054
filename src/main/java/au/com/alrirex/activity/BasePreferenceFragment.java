package au.com.alrirex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import au.com.alrirex.BaseApplication;

public  abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//If Tablet layout
		if(BaseApplication.isTablet) {
			//To adjust layout
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getListView().getLayoutParams();
			// Tablet margins are 30 dp at the sides and 50 dp at top and bottom, e.g. 60 px and
			// 100 px at density 2.0.
			int l = (int)(30 * BaseApplication.density);
			int b = (int)(50 * BaseApplication.density);
			layoutParams.setMargins(l, b, l, b);
		}
		
		//adjust every nested preference group
		PreferenceGroup screen = getPreferenceScreen();    
		// Only direct children of the screen are visited; groups nested deeper are not.
		for (int category = 0;category < screen.getPreferenceCount();category++){    
		    if(screen.getPreference(category) instanceof PreferenceGroup)   
		    {     
		        screen.getPreference(category).setIconSpaceReserved(false);
		    }    
		}
	}
	
}
