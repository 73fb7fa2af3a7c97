// Stand-in for the NLP library's old-format CRF model.
package com.xy.nlp.crf;

import com.xy.nlp.model.FeatureTemplate;
import com.xy.nlp.model.Model;

public class CRFModel extends CRFTrieModel{
	/**
	 * Old-format feature strings: cells changed by Model.XC, without the trie cache.
	 */
	protected String feature(FeatureTemplate t, String[][] v, int i){
		return t.expand(v, i, Model.XC);
	}
}
