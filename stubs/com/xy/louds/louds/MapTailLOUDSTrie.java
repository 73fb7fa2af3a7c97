// Stand-in for the NLP library's LOUDS trie: a plain map from feature string to value.
package com.xy.louds.louds;

import java.util.HashMap;

public class MapTailLOUDSTrie<V> extends HashMap<String,V>{
	private static final long serialVersionUID = 1L;
}
