package org.fenlafen.structure;

/**
 * Base of all rules. The path is matched against the alternatives that FenlafenSAXHandler builds
 * for an element: an absolute path such as "/a/b", or a ".."-relative one such as "../a/b".
 */
public class FenlafenRule {

	private String path = null;

	public FenlafenRule(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

}
