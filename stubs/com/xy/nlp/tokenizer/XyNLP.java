// Stand-in for the NLP library's entry point.
package com.xy.nlp.tokenizer;

import com.xy.nlp.tokenizer.tokenizer.EntropyTokenizer;
import com.xy.nlp.tokenizer.tokenizer.Segment;
import com.xy.nlp.tokenizer.utility.DictionaryTools;

public class XyNLP{
	/**
	 * A tokenizer over a dictionary ("word nature freq [nature freq ...]" a line) and a nature
	 * transition table (CSV, natures in the first line and column). An unreadable file throws.
	 */
	public static EntropyTokenizer newEntropyTokenizer(String dicPath, String trPath){
		return new EntropyTokenizer(new Segment(DictionaryTools.load(dicPath, "[ \t]+"), DictionaryTools.load(trPath, ",")));
	}
}
