/*
 * Holds a stack of key/value entries that acts as a path: index 0 is the first entry pushed and
 * the last index is the top. push and pop lengthen and shorten it, while the key list, value list,
 * slash-joined key string and parent peeks read it from bottom to top. isApplicableForPath tests a
 * slash-separated path against the keys. A plain path must equal the whole key path, while a path
 * starting with ".." is matched from its end against the top of the stack.
 */
package org.fenlafen.util;

import java.util.ArrayList;
import java.util.Stack;
import java.util.StringTokenizer;

public class StackMap<SK, SV> {

	private Stack<MapElement<SK, SV>> stack = new Stack<MapElement<SK, SV>>();

	public int size() {
		return stack.size();
	}
	
	/**
	 * Tokens are compared with String.equals, so only String keys can match. Example with keys a,
	 * b, c: "/a/b/c" matches exactly, "/a/b" fails on size, and "../b/c" matches because its
	 * tokens c and b equal the top two keys.
	 */
	public boolean isApplicableForPath(String path) {
		if (path == null) {
			throw new NullPointerException();
		}
		if (path.trim().length() == 0) {
			return false;
		}
		ArrayList<String> strs = new ArrayList<String>();
		StringTokenizer stok = new StringTokenizer(path,"/");
		while (stok.hasMoreTokens()) {
			strs.add(stok.nextToken());
		}
		// A path of slashes only gives no tokens, so it names nothing.
		if (strs.size() == 0) {
			return false;
		}
		if (strs.get(0).equals("..")) {
			if (strs.size() > stack.size() + 1) {
				return false;
			}
			else if (strs.size() > stack.size()) {
				int stackIdx = stack.size()-1;
				int pathIdx = strs.size()-1;
				while ( stackIdx >= 0 && pathIdx > 0 ) {
					if (!strs.get(pathIdx).equals(getKey(stackIdx))) {
						return false;
					}
					stackIdx--;pathIdx--;
				}
				return true;
			}
			else if (strs.size() <= stack.size()) {
				int stackIdx = stack.size()-1;
				int pathIdx = strs.size()-1;
				// The loop stops before index 0, so the bottom key is never compared, and a ".."
				// met while walking back accepts the rest unchecked.
				while ( stackIdx > 0 && pathIdx >= 0 ) {
					if(strs.get(pathIdx).equals("..")) {
						return true;
					}
					if (!strs.get(pathIdx).equals(getKey(stackIdx))) {
						return false;
					}
					stackIdx--;pathIdx--;
				}
				return true;
			}
			return false;
		}
		else {
			if (strs.size() != stack.size()) {
				return false;
			}
			else {
				for (int i=0;i<strs.size();i++) {
					if(!strs.get(i).equals(getKey(i))) {
						return false;
					}
				}
				return true;
			}
		}
	}

	public void push(SK key, SV value) {
		MapElement<SK, SV> me = new MapElement<SK, SV>();
		me.setKey(key);
		me.setValue(value);
		stack.push(me);
	}

	public StackMap<SK, SV>.MapElement<SK, SV> pop() {
		return stack.pop();
	}

	/**
	 * Keys a, b give "/a/b"; an empty stack gives an empty string.
	 */
	public String getStringKeyPath() {
		StringBuilder sb = new StringBuilder();
		for (SK key : getKeyPath()) {
			sb.append("/");
			sb.append(key.toString());
		}
		return sb.toString();
	}
	
	public ArrayList<SK> getKeyPath() {
		ArrayList<SK> al = new ArrayList<SK>();
		for (int i = 0; i < stack.size(); i++) {
			al.add(stack.get(i).getKey());
		}
		return al;
	}

	public ArrayList<SV> getValuePath() {
		ArrayList<SV> al = new ArrayList<SV>();
		for (int i = 0; i < stack.size(); i++) {
			al.add(stack.get(i).getValue());
		}
		return al;
	}

	public SV getValue(int idx) {
		return stack.get(idx).getValue();
	}

	public SK getKey(int idx) {
		return stack.get(idx).getKey();
	}

	/**
	 * The parent is the entry just below the top; with fewer than two entries there is none.
	 */
	public SV peekParentValue() {
		if (stack.size() > 1) {
			return stack.get(stack.size() - 2).getValue();
		}
		System.out.println("Parent value null");
		return null;
	}

	public SK peekParentKey() {
		if (stack.size() > 1) {
			return stack.get(stack.size() - 2).getKey();
		}
		return null;
	}

	public boolean containsKey(SK key) {
		for (MapElement<SK, SV> me : stack) {
			if (me.getKey().equals(key)) {
				return true;
			}
		}
		return false;
	}

	public boolean containsValue(SV value) {
		for (MapElement<SK, SV> me : stack) {
			if (me.getValue().equals(value)) {
				return true;
			}
		}
		return false;
	}

	class MapElement<K, V> {

		private K key;
		private V value;

		public MapElement() {

		}

		public V getValue() {
			return value;
		}

		public void setValue(V data) {
			this.value = data;
		}

		public K getKey() {
			return key;
		}

		public void setKey(K data) {
			this.key = data;
		}

	}

}
