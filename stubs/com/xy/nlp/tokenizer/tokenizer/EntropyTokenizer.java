// Stand-in for the NLP library's tokenizer: holds the segmenter.
package com.xy.nlp.tokenizer.tokenizer;

public class EntropyTokenizer{
	public final Segment SEGMENT;

	public EntropyTokenizer(Segment segment){
		SEGMENT = segment;
	}
}
