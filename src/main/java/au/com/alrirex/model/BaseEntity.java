package au.com.alrirex.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Common id and register, update and delete timestamps for the model classes. A row is marked
 * deleted by setting deleteTstamp rather than by being removed.
 */
public class BaseEntity implements Serializable, Cloneable {

	protected Date deleteTstamp;
	protected Integer id;
	protected Date registerTstamp;
	protected Date updateTstamp;

	/**
	 * @param registerTstamp the registerTstamp to set
	 */
	public void setRegisterTstamp(Date registerTstamp) {
		this.registerTstamp = registerTstamp;
	}

	/**
	 * @param updateTstamp the updateTstamp to set
	 */
	public void setUpdateTstamp(Date updateTstamp) {
		this.updateTstamp = updateTstamp;
	}
	/**
	 * @return the deleteTstamp
	 */
	public Date getDeleteTstamp() {
		return deleteTstamp;
	}
	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}
	/**
	 * @return the registerTstamp
	 */
	public Date getRegisterTstamp() {
		return registerTstamp;
	}
	/**
	 * @return the updateTstamp
	 */
	public Date getUpdateTstamp() {
		return updateTstamp;
	}

	/**
	 * @return true if this data is valid (not deleted)
	 */
	public boolean isActive() {
		// Any non-null deleteTstamp counts as deleted, whatever its value.
		return deleteTstamp == null;
	}

	public void setDeleteTstamp(Date deleteTstamp) {
		this.deleteTstamp = deleteTstamp;
	}

	public void setId(Integer id) {
		this.id = id;
	}


}
