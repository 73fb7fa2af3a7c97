// Stand-in for the NLP library's trie model: builds feature strings, with a shared cache.
package com.xy.nlp.model;

import java.util.HashMap;
import java.util.Map;

public abstract class TrieModel extends Model{
	/** Changer for the current models. */
	public static XChanger XC;
	static Map<String,String> cache;
	/** XC through the cache, so that models sharing one table change each cell once. */
	static final XChanger CACHED = new XChanger(){
		public String change(String s){
			String c = cache.get(s);
			if(c==null){
				c = XC.change(s);
				cache.put(s, c);
			}
			return c;
		}
	};

	public static void setCache(){
		cache = new HashMap<String,String>();
	}

	public static void cleanCache(){
		cache = null;
	}

	/**
	 * The feature string of template t at row i, e.g. "U1:尾号" for "U1:%x[-1,0]".
	 */
	protected String feature(FeatureTemplate t, String[][] v, int i){
		return t.expand(v, i, cache==null||XC==null?XC:CACHED);
	}
}
