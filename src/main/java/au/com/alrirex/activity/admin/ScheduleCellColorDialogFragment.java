/*
 * Lets the user pick schedule cell colours and assign service menus to six schedule slots, writing
 * every change to Preferences as it happens. onCreateDialog inflates the layout, binds the cell
 * and text fields, wires a menu picker to each slot field and paints each colour cell from stored
 * values. Tapping a painted cell opens a ColorPicker. As the picker's ColorListener, this fragment
 * gets onColorChanged, which stores the colour under the key matching selectedCellId, repaints
 * that cell and closes the picker. selectedCellId and colorDialog are shared between
 * cellClickListener and onColorChanged, so a cell click must come before the colour callback.
 */
package au.com.alrirex.activity.admin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.schedule.ServiceMenuSelectListAdapter;
import au.com.alrirex.activity.service.drawing.ColorPicker;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import net.tapgroom.R;

public class ScheduleCellColorDialogFragment extends DialogFragment implements ColorPicker.ColorListener {

	private static final String TAG = "ScheduleCellColorDialogFragment";
	/**
	 * Id of the FrameLayout cell whose colour is being edited. cellClickListener sets it and
	 * onColorChanged reads it to choose the preference key and the cell to repaint.
	 */
	int selectedCellId;
	/**
	 * The open colour picker dialog. It stays null until the first cell click and is dismissed by
	 * onColorChanged.
	 */
	Dialog colorDialog;
	/**
	 * Kept after creation so later callbacks can find cells by id.
	 */
	View dialogView;
	FrameLayout bookingCell;
	FrameLayout bookingOverlap1Cell;
	FrameLayout bookingOverlap2Cell;
	FrameLayout bookingOverlap3Cell;
	FrameLayout bookingOverlap4Cell;
	FrameLayout generalAppointmentCell;
	FrameLayout googleCalendarEventCell;
	FrameLayout walkInCell;
	FrameLayout kennelCheckInCell;
	FrameLayout kennelCheckOutCell;
	FrameLayout serviceMenu1Cell;
	FrameLayout serviceMenu2Cell;
	FrameLayout serviceMenu3Cell;
	FrameLayout serviceMenu4Cell;
	FrameLayout serviceMenu5Cell;
	FrameLayout serviceMenu6Cell;
	EditText serviceMenu1Text;
	EditText serviceMenu2Text;
	EditText serviceMenu3Text;
	EditText serviceMenu4Text;
	EditText serviceMenu5Text;
	EditText serviceMenu6Text;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());

		// The layout is inflated with no parent because the AlertDialog hosts it through setView.
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.schedule_cell_color, null);
		dialogView.setBackgroundColor(Color.WHITE);
		builder.setTitle(R.string.schedule_cell_colors);
		builder.setView(dialogView);
		// OK only closes the dialog; nothing needs saving here because each choice was already
		// written to Preferences.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});

		bookingCell = (FrameLayout)dialogView.findViewById(R.id.color_booking);
		bookingOverlap1Cell = (FrameLayout)dialogView.findViewById(R.id.color_booking_overlap1);
		bookingOverlap2Cell = (FrameLayout)dialogView.findViewById(R.id.color_booking_overlap2);
		bookingOverlap3Cell = (FrameLayout)dialogView.findViewById(R.id.color_booking_overlap3);
		bookingOverlap4Cell = (FrameLayout)dialogView.findViewById(R.id.color_booking_overlap4);
		generalAppointmentCell = (FrameLayout)dialogView.findViewById(R.id.color_general_appointment);
		googleCalendarEventCell = (FrameLayout)dialogView.findViewById(R.id.color_google_calendar_event);
		walkInCell = (FrameLayout)dialogView.findViewById(R.id.color_walk_in);
		kennelCheckInCell = (FrameLayout)dialogView.findViewById(R.id.color_kennel_check_in);
		kennelCheckOutCell = (FrameLayout)dialogView.findViewById(R.id.color_kennel_check_out);
		serviceMenu1Cell = (FrameLayout)dialogView.findViewById(R.id.color_service_menu_1);
		serviceMenu2Cell = (FrameLayout)dialogView.findViewById(R.id.color_service_menu_2);
		serviceMenu3Cell = (FrameLayout)dialogView.findViewById(R.id.color_service_menu_3);
		serviceMenu4Cell = (FrameLayout)dialogView.findViewById(R.id.color_service_menu_4);
		serviceMenu5Cell = (FrameLayout)dialogView.findViewById(R.id.color_service_menu_5);
		serviceMenu6Cell = (FrameLayout)dialogView.findViewById(R.id.color_service_menu_6);
		serviceMenu1Text = (EditText)dialogView.findViewById(R.id.cell_service_menu_1);
		serviceMenu2Text = (EditText)dialogView.findViewById(R.id.cell_service_menu_2);
		serviceMenu3Text = (EditText)dialogView.findViewById(R.id.cell_service_menu_3);
		serviceMenu4Text = (EditText)dialogView.findViewById(R.id.cell_service_menu_4);
		serviceMenu5Text = (EditText)dialogView.findViewById(R.id.cell_service_menu_5);
		serviceMenu6Text = (EditText)dialogView.findViewById(R.id.cell_service_menu_6);

		// Each picker starts from the slot's id as it is at this point, keeps it current as the
		// slot changes, and uses it to recognise the slot's own menu in the duplicate check.
		setupServiceMenuPicker(serviceMenu1Text, Preferences.getScheduleCellSmId1());
		setupServiceMenuPicker(serviceMenu2Text, Preferences.getScheduleCellSmId2());
		setupServiceMenuPicker(serviceMenu3Text, Preferences.getScheduleCellSmId3());
		setupServiceMenuPicker(serviceMenu4Text, Preferences.getScheduleCellSmId4());
		setupServiceMenuPicker(serviceMenu5Text, Preferences.getScheduleCellSmId5());
		setupServiceMenuPicker(serviceMenu6Text, Preferences.getScheduleCellSmId6());

		// Painting must follow the field lookups above, since refreshCellColors works through
		// those fields.
		refreshCellColors();

		dialogView.findViewById(R.id.button_schedule_color_reset_to_default).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After the colour keys are removed, the cells are repainted from whatever the
				// colour getters now return; the six menu slot texts are not touched.
				Preferences.removeScheduleColorKeys();
				refreshCellColors();
			}
		});

		return builder.create();
	}

	/**
	 * Repaints all sixteen colour cells from stored values. paintCell clears each cell's children
	 * first, so calling this again does not stack views.
	 */
	private void refreshCellColors() {
		paintCell(bookingCell, Preferences.getScheduleColorBooking());
		paintCell(bookingOverlap1Cell, Preferences.getScheduleColorBookingOverlap1());
		paintCell(bookingOverlap2Cell, Preferences.getScheduleColorBookingOverlap2());
		paintCell(bookingOverlap3Cell, Preferences.getScheduleColorBookingOverlap3());
		paintCell(bookingOverlap4Cell, Preferences.getScheduleColorBookingOverlap4());
		paintCell(generalAppointmentCell, Preferences.getScheduleColorGeneralAppointment());
		paintCell(googleCalendarEventCell, Preferences.getScheduleColorGoogleCalendar());
		paintCell(walkInCell, Preferences.getScheduleColorWalkIn());
		paintCell(kennelCheckInCell, Preferences.getScheduleColorKennelCheckIn());
		paintCell(kennelCheckOutCell, Preferences.getScheduleColorKennelCheckOut());
		paintCell(serviceMenu1Cell, Preferences.getScheduleCellSmColor1());
		paintCell(serviceMenu2Cell, Preferences.getScheduleCellSmColor2());
		paintCell(serviceMenu3Cell, Preferences.getScheduleCellSmColor3());
		paintCell(serviceMenu4Cell, Preferences.getScheduleCellSmColor4());
		paintCell(serviceMenu5Cell, Preferences.getScheduleCellSmColor5());
		paintCell(serviceMenu6Cell, Preferences.getScheduleCellSmColor6());
	}

	/**
	 * Builds a slot label from the menu name, an optional gender suffix and the category name in
	 * brackets. For example, menu "Cut" with gender code "12" and category "Hair" gives "Cut(" +
	 * mens + ")[Hair]". Code "11" gets the ladies suffix only outside the TapGroom flavour, while
	 * "12" always gets the mens suffix. Null gives the not-selected text.
	 */
	private String describeServiceMenu(ServiceMenu serviceMenu) {
		if (serviceMenu == null) {
			return getString(R.string.not_selected);
		}

		StringBuilder builder = new StringBuilder(serviceMenu.getMenu());
		if (!AppFlavor.isTapGroom() && "11".equals(serviceMenu.getGenderCode())) {
			builder.append("(");
			builder.append(getString(R.string.ladies));
			builder.append(")");
		} else if ("12".equals(serviceMenu.getGenderCode())) {
			builder.append("(");
			builder.append(getString(R.string.mens));
			builder.append(")");
		}
		if (serviceMenu.getCategoryId() != null) {
			builder.append("[");
			builder.append(serviceMenu.getCategory().getName());
			builder.append("]");
		}
		return builder.toString();
	}

	/**
	 * Reads all six slot ids from Preferences on each call, so it reflects assignments made
	 * earlier in the same dialog.
	 */
	private boolean isServiceMenuCellId(int serviceMenuId) {
		return Preferences.getScheduleCellSmId1() == serviceMenuId
				|| Preferences.getScheduleCellSmId2() == serviceMenuId
				|| Preferences.getScheduleCellSmId3() == serviceMenuId
				|| Preferences.getScheduleCellSmId4() == serviceMenuId
				|| Preferences.getScheduleCellSmId5() == serviceMenuId
				|| Preferences.getScheduleCellSmId6() == serviceMenuId;
	}

	/**
	 * Chooses the slot preference by the text view's id. A view whose id matches none of the six
	 * slots is ignored without any write.
	 */
	private void applyServiceMenuId(EditText cellText, int serviceMenuId) {
		int cellId = cellText.getId();
		if (cellId == R.id.cell_service_menu_1) {
			Preferences.setScheduleCellSmId1(serviceMenuId);
		} else if (cellId == R.id.cell_service_menu_2) {
			Preferences.setScheduleCellSmId2(serviceMenuId);
		} else if (cellId == R.id.cell_service_menu_3) {
			Preferences.setScheduleCellSmId3(serviceMenuId);
		} else if (cellId == R.id.cell_service_menu_4) {
			Preferences.setScheduleCellSmId4(serviceMenuId);
		} else if (cellId == R.id.cell_service_menu_5) {
			Preferences.setScheduleCellSmId5(serviceMenuId);
		} else if (cellId == R.id.cell_service_menu_6) {
			Preferences.setScheduleCellSmId6(serviceMenuId);
		}
	}

	/**
	 * Input type 0 stops the soft keyboard from opening, so the EditText acts as a button that
	 * opens the menu picker.
	 */
	private void setupServiceMenuPicker(EditText cellText, final int serviceMenuId) {
		cellText.setInputType(0);
		cellText.setGravity(Gravity.CENTER);
		// If the cache has no menu for this id, describeServiceMenu receives null and shows the
		// not-selected text.
		cellText.setText(describeServiceMenu(AppDataCache.getItem(Integer.valueOf(serviceMenuId))));
		cellText.setOnClickListener(new View.OnClickListener() {
			// These fields live in this slot's own listener. Each slot therefore remembers its
			// current menu and picker dialog across openings, and selecting or clearing a menu
			// updates currentMenuId.
			AlertDialog dialog;
			int currentMenuId = serviceMenuId;

			public void onClick(View v) {
				final EditText cellText = (EditText)v;
				final FragmentActivity activity = getActivity();
				final ExpandableListView listView = new ExpandableListView(getActivity());
				// On tablets the list is 750 units scaled by density (density 2.0 gives 1500 px).
				// Elsewhere it is 95% of the screen width (1080 gives 1026).
				if (BaseApplication.isTablet) {
					listView.setMinimumWidth((int)(BaseApplication.density * 750.0F));
				} else {
					listView.setMinimumWidth((int)(BaseApplication.screenWidth * 0.95));
				}

				ServiceMenuSelectListAdapter listAdapter = new ServiceMenuSelectListAdapter(activity, currentMenuId);
				listView.setAdapter(listAdapter);
				// Every group is expanded so all menus show without tapping group headers.
				for (int i = 0; i < listAdapter.getGroupCount(); i++) {
					listView.expandGroup(i);
				}

				listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
						ServiceMenu selectedMenu = (ServiceMenu)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
						// Choosing the slot's own menu again passes this check, but a menu already
						// held by another slot is refused. For example, if slot 1 holds 7 and slot
						// 2 holds 9, picking 9 in slot 1 fails because 7 != 9 and 9 is assigned.
						// The error is shown and the picker stays open.
						if (currentMenuId != selectedMenu.getId() && isServiceMenuCellId(selectedMenu.getId())) {
							((BaseActivity)getActivity()).showError(getString(R.string.msg_item_duplicated, getString(R.string.service_menu)));
							return false;
						}
						AppLog.logDebugFormatted(TAG, "selected : %d %s", selectedMenu.getId(), selectedMenu.getMenu());
						cellText.setText(describeServiceMenu(selectedMenu));
						// The id is persisted before currentMenuId is updated, so the next opening
						// and the next duplicate check both see the new menu.
						applyServiceMenuId(cellText, selectedMenu.getId());
						currentMenuId = selectedMenu.getId();
						// dialog was assigned below before it was shown, so it is set by the time
						// a child can be clicked.
						dialog.dismiss();
						return false;
					}
				});

				HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(activity);
				builder.setTitle(R.string.service_menu);
				builder.setView(listView);
				builder.setCancelable(true);
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface _dialog, int which) {
						_dialog.dismiss();
					}
				});
				builder.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface _dialog, int which) {
						cellText.setText(getString(R.string.not_selected));
						// -1 is stored to mark the slot as cleared.
						applyServiceMenuId(cellText, -1);
						currentMenuId = -1;
						_dialog.dismiss();
					}
				});

				// Repeated taps while a picker is showing do not open a second one; the builder
				// above is still rebuilt on each tap.
				if (dialog == null || !dialog.isShowing()) {
					dialog = builder.create();
					dialog.show();
				}
			}
		});
	}

	/**
	 * paintCell adds the clicked sample view straight into its cell, so the parent is the
	 * FrameLayout whose id names the colour. That cell's background holds the full-alpha stored
	 * colour, which seeds the picker. The ColorDrawable cast holds because paintCell uses
	 * setBackgroundColor.
	 */
	View.OnClickListener cellClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			selectedCellId = ((FrameLayout)v.getParent()).getId();
			int color = ((ColorDrawable)dialogView.findViewById(selectedCellId).getBackground()).getColor();

			HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
			final View pickerView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.color_picker_dialog, null);
			pickerView.setBackgroundColor(getResources().getColor(R.color.schedule_grid_background));
			ColorPicker colorPicker = new ColorPicker(getActivity(), ScheduleCellColorDialogFragment.this, color, BaseApplication.density);
			((LinearLayout)pickerView.findViewById(R.id.colorPicker)).addView(colorPicker);
			builder.setView(pickerView);
			builder.setTitle(getString(R.string.select_common, getString(R.string.color)));
			// There is no positive button because a chosen colour closes the dialog through
			// onColorChanged.
			builder.setNegativeButton(R.string.cancel, null);
			colorDialog = builder.create();
			colorDialog.show();
		}
	};

	/**
	 * The cell background is set to the stored colour, and the 5px padding leaves it showing as a
	 * border. Inside, a grid-coloured view sits under a view with the same RGB at AppConfig.ALPHA,
	 * so the sample shows the translucent shade as it appears over the grid. Old children are
	 * removed first so repainting does not stack views.
	 */
	void paintCell(FrameLayout cell, int color) {
		int alphaColor = Color.argb(AppConfig.ALPHA, Color.red(color), Color.green(color), Color.blue(color));
		AppLog.logDebugFormatted(TAG, "alpha set color %d", alphaColor);
		cell.removeAllViews();
		cell.setPadding(5, 5, 5, 5);
		cell.setBackgroundColor(color);

		View background = new View(getActivity());
		background.setBackgroundColor(getResources().getColor(R.color.schedule_grid_background));
		background.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		cell.addView(background);

		View sampleColor = new View(getActivity());
		sampleColor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		sampleColor.setBackgroundColor(alphaColor);
		cell.addView(sampleColor);
		// Only the topmost sample view takes clicks, and cellClickListener relies on its parent
		// being this cell.
		sampleColor.setOnClickListener(cellClickListener);
		AppLog.logDebugFormatted(TAG, "painting sample color %d alpha %d",
				((ColorDrawable)sampleColor.getBackground()).getColor(), ((ColorDrawable)sampleColor.getBackground()).getAlpha());
	}

	@Override
	public void onColorChanged(int color) {
		AppLog.logDebugFormatted(TAG, "color changed %d", color);

		if (selectedCellId == R.id.color_booking) {
			Preferences.setScheduleColorBooking(color);
		} else if (selectedCellId == R.id.color_booking_overlap1) {
			Preferences.setScheduleColorBookingOverlap1(color);
		} else if (selectedCellId == R.id.color_booking_overlap2) {
			Preferences.setScheduleColorBookingOverlap2(color);
		} else if (selectedCellId == R.id.color_booking_overlap3) {
			Preferences.setScheduleColorBookingOverlap3(color);
		} else if (selectedCellId == R.id.color_booking_overlap4) {
			Preferences.setScheduleColorBookingOverlap4(color);
		} else if (selectedCellId == R.id.color_general_appointment) {
			Preferences.setScheduleColorGeneralAppointment(color);
		} else if (selectedCellId == R.id.color_google_calendar_event) {
			Preferences.setScheduleColorGoogleCalendar(color);
		} else if (selectedCellId == R.id.color_walk_in) {
			Preferences.setScheduleColorWalkIn(color);
		} else if (selectedCellId == R.id.color_kennel_check_in) {
			Preferences.setScheduleColorKennelCheckIn(color);
		} else if (selectedCellId == R.id.color_kennel_check_out) {
			Preferences.setScheduleColorKennelCheckOut(color);
		} else if (selectedCellId == R.id.color_service_menu_1) {
			Preferences.setScheduleCellSmColor1(color);
		} else if (selectedCellId == R.id.color_service_menu_2) {
			Preferences.setScheduleCellSmColor2(color);
		} else if (selectedCellId == R.id.color_service_menu_3) {
			Preferences.setScheduleCellSmColor3(color);
		} else if (selectedCellId == R.id.color_service_menu_4) {
			Preferences.setScheduleCellSmColor4(color);
		} else if (selectedCellId == R.id.color_service_menu_5) {
			Preferences.setScheduleCellSmColor5(color);
		} else if (selectedCellId == R.id.color_service_menu_6) {
			Preferences.setScheduleCellSmColor6(color);
		} else {
			return;
		}

		// The cell is repainted from the received colour, not re-read from Preferences.
		FrameLayout cell = (FrameLayout)dialogView.findViewById(selectedCellId);
		paintCell(cell, color);

		// close selection dialog
		colorDialog.dismiss();
	}

}
