// Stand-in for the NLP library's model base class.
package com.xy.nlp.model;

import java.util.Map;
import java.util.Set;

public abstract class Model{
	/** Changer for the old-format models. */
	public static XChanger XC;
	/** Per-model settings: KEYWORD (a Set of words), KEYWORD_WITH_SPLIT_CHAR (Boolean). */
	public Map<String,Object> extend;

	/**
	 * This stand-in has one model layout, the current one.
	 */
	public static boolean isV1(){
		return false;
	}

	@SuppressWarnings("unchecked")
	public Set<String> getKeyWord(){
		return extend==null?null:(Set<String>)extend.get("KEYWORD");
	}

	public boolean withSplitChar(){
		return extend!=null&&Boolean.TRUE.equals(extend.get("KEYWORD_WITH_SPLIT_CHAR"));
	}
}
