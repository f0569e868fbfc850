/*
 * Records ordered pairs of objects and reports whether a given pair was added, by a linear scan
 * using equals.
 */
package org.fenlafen.util;

import java.util.ArrayList;

public class UniquePairs {
	
	private ArrayList<Pair> pairs = new ArrayList<UniquePairs.Pair>();
	
	public UniquePairs() {
		
	}
	
	public void addPair(Object a,Object b) {
		pairs.add(new Pair(a,b));
	}
	
	public boolean isPairExist(Object a,Object b) {
		for (Pair p : pairs) {
			// Order matters, so (x, y) does not match (y, x).
			if (p.a.equals(a) && p.b.equals(b)) {
				return true;
			}
		}
		return false;
	}
	
	class Pair {
		Object a;
		Object b;
		
		public Pair(Object a,Object b) {
			this.a = a;
			this.b = b;
		}
	}

}
