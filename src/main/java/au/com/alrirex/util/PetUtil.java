/*
 * Helpers for the pets linked to a booking: building a multi-select dialog, formatting pet names,
 * and reading and writing BookingPet links through ServicedPetMgr.
 */
package au.com.alrirex.util;

import android.content.Context;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.ServicedPetMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingPet;
import au.com.alrirex.model.Pet;
import au.com.alrirex.util.widget.MultiItemSelectDialog;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

public class PetUtil {

	/**
	 * Each row shows name and breed, and states[i] lines up with allPets[i]. For a saved booking
	 * (non-null id), only pets whose id appears in selectedPets start checked; for a new booking
	 * every pet starts checked. The context must be a BaseActivity because of the cast used for
	 * the fragment manager.
	 */
	public static void showPetSelectDialog(Context context, MultiItemSelectDialog.SelectionListener listener,
			List<Pet> allPets, List<Pet> selectedPets, Booking booking) {

		boolean[] states = new boolean[allPets.size()];
		List<List<String>> dataList = new ArrayList<List<String>>();
		// preparing detail list
		for (int i = 0; i < allPets.size(); i++) {
			Pet p = allPets.get(i);
			List<String> l = new ArrayList<String>();
			if (booking.getId() != null) { // if booking id exist, just check if it is in the serviced pet list
				for (Pet sp : selectedPets) {
					if (sp.getId().equals(p.getId())) { // found;
						states[i] = true;
						break;
					}
				}
			} else {
				states[i] = true;
			}
			l.add(p.getName());
			l.add(p.getBreed());
			dataList.add(l);
		}
		// show list
		MultiItemSelectDialog dialog = MultiItemSelectDialog.newInstanceWithStates(dataList, new String[] {
				context.getString(R.string.name), context.getString(R.string.breed) }, new float[] { 1, 0.8f },
				R.string.pet, states, listener);
		dialog.show(((BaseActivity) context).getSupportFragmentManager(), "test");
	}

	/**
	 * Example: pets Rex and Bella give "Rex, Bella"; an empty list gives "".
	 */
	public static String joinNames(List<Pet> list) {
		StringBuffer sb = new StringBuffer();
		for (Pet p : list) {
			if (sb.length() != 0)
				sb.append(", ");
			sb.append(p.getName());
		}
		return sb.toString();
	}

	/**
	 * Example: Rex with breed Husky and Bella with no breed give "Rex[Husky], Bella".
	 */
	public static String joinNamesWithBreeds(List<Pet> list) {
		StringBuffer sb = new StringBuffer();
		for (Pet p : list) {
			if (sb.length() != 0)
				sb.append(", ");
			sb.append(p.getName());
			if (!CommonUtil.isEmpty(p.getBreed()))
				sb.append(String.format("[%s]", p.getBreed()));
		}
		return sb.toString();
	}

	public static List<Pet> findPetsByBooking(Booking b) {
		List<Pet> petList = new ArrayList<>();
		for (BookingPet sp : ServicedPetMgr.findByBookingId(b.getId())) {
			petList.add(sp.getPet());
		}
		return petList;
	}

	/**
	 * With deleteExisting false the links are only appended, so a pet that is already linked gets
	 * a second BookingPet row.
	 */
	public static void savePetsForBooking(List<Pet> items, Booking b, boolean deleteExisting) {
		if (deleteExisting)
			ServicedPetMgr.deleteByBooking(b);
		for (Pet pet : items) {
			BookingPet sp = new BookingPet();
			sp.setBooking(b);
			sp.setPet(pet);
			ServicedPetMgr.insert(sp);
		}
	}
}
