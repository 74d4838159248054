/*
 * Shows a single-choice list dialog and reports the result to the host activity. Its options,
 * initial selection, title, message and OK label travel in the fragment arguments. Taps on the
 * list only update selectedIndex; OK reports it through ChoiceListener.onChoiceSelected, and
 * Cancel calls onDismissed.
 */
package au.com.alrirex.util.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import net.tapgroom.R;

public class SingleChoiceDialog extends DialogFragment implements DialogInterface.OnClickListener {

	String title;
	String[] choices;
	String message;
	String positiveLabel;
	int selectedIndex;

	public interface ChoiceListener {
		void onChoiceSelected(int index);

		void onDismissed();
	}

	ChoiceListener listener;

	/** Used by the framework when it re-creates the dialog; the values come back from the arguments. */
	public SingleChoiceDialog() {
	}

	/**
	 * Values go into the arguments rather than fields so that the no-argument constructor can
	 * rebuild the dialog after recreation.
	 */
	public SingleChoiceDialog(final String[] choices, int initialIndex, final String title,
								  final String message,
								  final String positiveLabel) {
		Bundle args = new Bundle();
		args.putStringArray("choices", choices);
		args.putInt("selectedIndex", initialIndex);
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positiveLabel", positiveLabel);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		title = requireArguments().getString("title");
		message = requireArguments().getString("message");
		positiveLabel = requireArguments().getString("positiveLabel");
		choices = requireArguments().getStringArray("choices");
		// On recreation the saved index wins over the initial one, which keeps the row picked
		// before a configuration change.
		selectedIndex = savedInstanceState == null ? requireArguments().getInt("selectedIndex") : savedInstanceState.getInt("selectedIndex");
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setSingleChoiceItems(choices, selectedIndex, this);
		builder.setPositiveButton(positiveLabel, this);
		builder.setNegativeButton(R.string.cancel, this);
		return builder.create();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement ChoiceListener; any other context fails here with
			// ClassCastException.
			listener = (ChoiceListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDialogSelectorListener");
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedIndex", selectedIndex);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Button constants are negative while list taps pass the row index, so default catches
		// only row taps. With an initial index of -1 and no tap, OK reports -1.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
				dialog.dismiss();
				listener.onChoiceSelected(selectedIndex);
			}
			break;

			case DialogInterface.BUTTON_NEGATIVE: {
				dialog.cancel();
				listener.onDismissed();
			}
			break;

			default:
				selectedIndex = which;
				break;
		}
	}

}
