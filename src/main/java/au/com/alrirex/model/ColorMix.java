package au.com.alrirex.model;

/**
 * One tone, color and ratio entry tied to a booking by bookingId. Nothing here checks that the
 * ratios of one booking add up to any total.
 */
public class ColorMix extends BaseEntity {
	private static final long serialVersionUID = -5720419247655174048L;

	private String tone;
	private String color;
	private Double ratio;

	private Integer bookingId;


	public Integer getBookingId() {
		return bookingId;
	}

	/**
	 * @return the color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * @return the ratio
	 */
	public Double getRatio() {
		return ratio;
	}


	/**
	 * @return the tone
	 */
	public String getTone() {
		return tone;
	}

	/**
	 * @param bookingId the bookingId to set
	 */
	public void setBookingId(Integer bookingId) {
		this.bookingId = bookingId;
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * @param ratio the ratio to set
	 */
	public void setRatio(Double ratio) {
		this.ratio = ratio;
	}

	/**
	 * @param tone the tone to set
	 */
	public void setTone(String tone) {
		this.tone = tone;
	}


}
