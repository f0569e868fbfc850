package org.fenlafen.structure;

/**
 * Hands the instance of the closing element that the path names to the parent's setter of
 * propertyName.
 */
public class CloseInstanceRule extends FenlafenRule {

	private String propertyName = null;

	public CloseInstanceRule(String path, String propertyName) {
		super(path);
		this.propertyName = propertyName;
	}

	public String getPropertyName() {
		return propertyName;
	}

}
