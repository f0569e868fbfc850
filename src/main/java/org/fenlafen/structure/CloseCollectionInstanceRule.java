package org.fenlafen.structure;

/**
 * Hands the instance of the closing element that the path names to the parent's method methodName.
 */
public class CloseCollectionInstanceRule extends FenlafenRule {

	private String methodName = null;

	public CloseCollectionInstanceRule(String path, String methodName) {
		super(path);
		this.methodName = methodName;
	}

	public String getMethodName() {
		return methodName;
	}

}
