/*
 * Links one Pet to one Booking by holding both objects; the seeder builds one for each pet on a
 * customer's booking and stores it through ServicedPetMgr.
 */
package au.com.alrirex.model;

/*
 * Entity class storing Booking-Pet
 */
public class BookingPet extends BaseEntity {

	private static final long serialVersionUID = -497248645675199205L;

	Pet pet;

	Booking booking;

	/*
	 * Getter
	 */
	public Booking getBooking() {
		return booking;
	}

	public Pet getPet() {
		return pet;
	}

	/*
	 * Setter
	 */
	public void setBooking(Booking booking) {
		this.booking = booking;
	}

	public void setPet(Pet pet) {
		this.pet = pet;
	}
}
