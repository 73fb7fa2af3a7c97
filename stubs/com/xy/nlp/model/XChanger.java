// Stand-in for the NLP library's cell changer.
package com.xy.nlp.model;

public interface XChanger{
	/**
	 * Changes a table cell before it enters a feature string.
	 */
	String change(String s);
}
