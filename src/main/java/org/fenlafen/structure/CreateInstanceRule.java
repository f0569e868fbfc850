/*
 * Holds a path-bound rule that builds new objects of a configured class through its no-argument
 * constructor, with two flags, root and repeatable, kept alongside for callers to read.
 */
package org.fenlafen.structure;

public class CreateInstanceRule extends FenlafenRule {

	private Class baseClass = null;
	private boolean root = false;
	private boolean repeatable = false;

	public CreateInstanceRule(String path, Class baseClass) {
		super(path);
		setBaseClass(baseClass);
	}

	public Class getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(Class baseClass) {
		this.baseClass = baseClass;
	}

	/**
	 * Class.newInstance needs an accessible no-argument constructor; an abstract or interface
	 * class gives InstantiationException, and a null baseClass throws NullPointerException.
	 */
	public Object createInstance() throws InstantiationException, IllegalAccessException {
		return baseClass.newInstance();
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public boolean isRepeatable() {
		return repeatable;
	}

	public void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	public String toString() {
		return "CreateInstanceRule : [path:" + getPath() + "],[baseClass:" + baseClass.getName() + "],[root:"
				+ root + "],[repeatable:" + repeatable + "]";
	}

}
