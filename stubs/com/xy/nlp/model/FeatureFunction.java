// Stand-in for the NLP library's CRF feature function.
package com.xy.nlp.model;

public class FeatureFunction{
	/** One weight per tag. */
	public double[] w;
}
