/*
 * Holds a named seat position with x and y coordinates as nullable Long values, exposed through
 * plain getters and setters.
 */
package au.com.alrirex.model;

public class SeatPosition extends BaseEntity {

	private static final long serialVersionUID = -8247906988379940592L;

	private String name;
    private Long x;
    private Long y;

	public Long getX() {
		return x;
	}

	public Long getY() {
		return y;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setX(Long x) {
		this.x = x;
	}

	public void setY(Long y) {
		this.y = y;
	}

	public String getName() {
		return name;
	}

}
