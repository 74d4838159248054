/*
 * Fragment base that forwards progress, error, info and help calls to its host activity, cast to
 * BaseActivity, so that the host's shared progress counter and dialogs are used. Each forward
 * except openHelp does nothing while getActivity() is null. Once the host activity is created,
 * onActivityCreated applies the host's font and icon styling to rootView.
 */
package au.com.alrirex.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
	
	/**
	 * Subclasses assign this, normally in onCreateView, which runs before onActivityCreated styles
	 * it.
	 */
	protected View rootView;
	 
	protected void showProgress() {
		if (getActivity() != null) {
			((BaseActivity)getActivity()).showProgress();
		}
	}

	protected void showProgressWithMessage(String msg) {
		if (getActivity() != null) {
			((BaseActivity)getActivity()).showProgressWithMessage(msg);
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host type is checked here only; if the host is not a BaseActivity, styling is
		// skipped.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity)getActivity()).overrideFonts(rootView);
		}
	}

	protected void dismissProgress() {
		if (getActivity() != null) {
			((BaseActivity)getActivity()).dismissProgress();
		}
	}


	// exists only for override
	public void setupFragment() {
		// Calling the base version always throws, so each subclass that is set up must override
		// it.
		throw new RuntimeException();
	}
	
	/**
	 * The resource is resolved through the fragment's getString, which requires the fragment to be
	 * attached.
	 */
	public void showErrorRes(int stringId){
		showError(getString(stringId));
	}
	
	protected void showErrorResWithListener(int stringId, DialogInterface.OnClickListener listener) {
		if (getActivity() != null) {
			((BaseActivity)getActivity()).showErrorResWithListener(stringId, listener);
		}
	}
	
	protected void showError(String message){
		if (getActivity() != null) {
			((BaseActivity)getActivity()).showError(message);
		}
	}

	protected void openHelp(long articleId) {
		((BaseActivity)getActivity()).openHelp(articleId);
	}

	public void showInfoRes(int stringId) {
		if (getActivity() != null) {
			((BaseActivity)getActivity()).showInfoRes(stringId);
		}
	}
}
