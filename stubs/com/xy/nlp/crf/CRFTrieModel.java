// Stand-in for the NLP library's CRF model: linear-chain tagging over the features it finds.
package com.xy.nlp.crf;

import com.xy.louds.louds.MapTailLOUDSTrie;
import com.xy.nlp.model.FeatureFunction;
import com.xy.nlp.model.FeatureTemplate;
import com.xy.nlp.model.Table;
import com.xy.nlp.model.TrieModel;

public class CRFTrieModel extends TrieModel{
	public String[] tags;
	public FeatureTemplate[] templates;
	public MapTailLOUDSTrie<FeatureFunction> features;
	/** Transition weight from tag to tag; null for none. */
	public double[][] matrix;

	/**
	 * Tags each row with the best tag path (Viterbi) and scores each row with the posterior
	 * probability of its tag (forward-backward in log space). A row's tag weights are the sum of
	 * the weights of every feature found for it.
	 */
	public void posttag(Table table){
		int n = table.size();
		int m = tags.length;
		if(n==0)return;
		String[][] v = table.getRes();
		double[][] w = new double[n][m];
		for(int i=0;i<n;i++){
			for(FeatureTemplate t:templates){
				FeatureFunction f = features.get(feature(t, v, i));
				if(f!=null){
					for(int k=0;k<m;k++)
						w[i][k] += f.w[k];
				}
			}
		}
		double[][] best = new double[n][m];
		double[][] alpha = new double[n][m];
		double[][] beta = new double[n][m];
		int[][] from = new int[n][m];
		for(int i=0;i<n;i++){
			for(int k=0;k<m;k++){
				double b = i==0?0:Double.NEGATIVE_INFINITY;
				double a = i==0?0:Double.NEGATIVE_INFINITY;
				for(int j=0;i>0&&j<m;j++){
					double s = best[i-1][j]+trans(j, k);
					if(s>b){
						b = s;
						from[i][k] = j;
					}
					a = logAdd(a, alpha[i-1][j]+trans(j, k));
				}
				best[i][k] = b+w[i][k];
				alpha[i][k] = a+w[i][k];
			}
		}
		for(int i=n-2;i>=0;i--){
			for(int k=0;k<m;k++){
				beta[i][k] = Double.NEGATIVE_INFINITY;
				for(int j=0;j<m;j++)
					beta[i][k] = logAdd(beta[i][k], trans(k, j)+w[i+1][j]+beta[i+1][j]);
			}
		}
		double z = Double.NEGATIVE_INFINITY;
		int tag = 0;
		for(int k=0;k<m;k++){
			z = logAdd(z, alpha[n-1][k]);
			if(best[n-1][k]>best[n-1][tag])tag = k;
		}
		for(int i=n-1;i>=0;i--){
			table.setTag(i, tags[tag]);
			table.setScore(i, Math.exp(alpha[i][tag]+beta[i][tag]-z));
			tag = from[i][tag];
		}
	}

	private double trans(int from, int to){
		return matrix==null?0:matrix[from][to];
	}

	/**
	 * log(e^a + e^b); a may be negative infinity.
	 */
	private static double logAdd(double a, double b){
		return Math.max(a, b)+Math.log1p(Math.exp(-Math.abs(a-b)));
	}
}
