/*
 * Holds one style entry: a memo, three photo strings, ten independent boolean tags and a display
 * order. It has plain getters and setters and no logic tying the fields together.
 */
package au.com.alrirex.model;

public class StyleOption extends BaseEntity {

	private static final long serialVersionUID = 2091124344645253919L;

	private String memo;

    /**
     * Three fixed photo slots, each stored and returned as given and null until set.
     */
    private String photo1;
    private String photo2;
    private String photo3;

    /**
     * Each tag is independent and defaults to false. No setter clears another tag, so for example
     * shortFlg and longFlg can both be true.
     */
    private boolean shortFlg;
    private boolean mediumFlg;
    private boolean longFlg;
    private boolean straightFlg;
    private boolean colorFlg;
    private boolean ladiesFlg;
    private boolean mensFlg;
    private boolean weddingFlg;
    private boolean easyToStyleFlg;
    private boolean permanentFlg;
    /**
     * Unlike the tags, this is nullable, so an entry built without setViewOrder has no order
     * rather than 0.
     */
    private Integer viewOrder;

    public String getMemo() {
		return memo;
	}
	public String getPhoto1() {
		return photo1;
	}
	public String getPhoto2() {
		return photo2;
	}
	public String getPhoto3() {
		return photo3;
	}
	public boolean isColorFlg() {
		return colorFlg;
	}
	public boolean isEasyToStyleFlg() {
		return easyToStyleFlg;
	}
	public boolean isLadiesFlg() {
		return ladiesFlg;
	}
	public boolean isLongFlg() {
		return longFlg;
	}
	public boolean isMediumFlg() {
		return mediumFlg;
	}
	public boolean isMensFlg() {
		return mensFlg;
	}
	public boolean isPermanentFlg() {
		return permanentFlg;
	}
	public boolean isShortFlg() {
		return shortFlg;
	}
	public boolean isStraightFlg() {
		return straightFlg;
	}
	public boolean isWeddingFlg() {
		return weddingFlg;
	}
	public void setColorFlg(boolean colorFlg) {
		this.colorFlg = colorFlg;
	}
	public void setEasyToStyleFlg(boolean easyToStyleFlg) {
		this.easyToStyleFlg = easyToStyleFlg;
	}
	public void setLadiesFlg(boolean ladiesFlg) {
		this.ladiesFlg = ladiesFlg;
	}
	public void setLongFlg(boolean longFlg) {
		this.longFlg = longFlg;
	}
	public void setMediumFlg(boolean mediumFlg) {
		this.mediumFlg = mediumFlg;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public void setMensFlg(boolean mensFlg) {
		this.mensFlg = mensFlg;
	}
	public void setPermanentFlg(boolean permanentFlg) {
		this.permanentFlg = permanentFlg;
	}
	public void setPhoto1(String photo1) {
		this.photo1 = photo1;
	}
	public void setPhoto2(String photo2) {
		this.photo2 = photo2;
	}
	public void setPhoto3(String photo3) {
		this.photo3 = photo3;
	}
	public void setShortFlg(boolean shortFlg) {
		this.shortFlg = shortFlg;
	}
	public void setStraightFlg(boolean straightFlg) {
		this.straightFlg = straightFlg;
	}
	/**
	 * A plain accessor; StyleOption does not implement NamedItem, so this is not an override.
	 */
	public Integer getViewOrder() {
        return viewOrder;
    }
	public void setViewOrder(Integer viewOrder) {
        this.viewOrder = viewOrder;
    }
	public void setWeddingFlg(boolean weddingFlg) {
		this.weddingFlg = weddingFlg;
	}
}
