// Stand-in for the NLP library's word table: one row of cells per token, with a tag and a score.
package com.xy.nlp.model;

import java.util.Arrays;

public class Table implements Cloneable{
	String line;
	String[][] res;
	int[][] info;
	String[] tags;
	double[] scores;

	/**
	 * info[i] is {start, length} of row i in line. Tags start "O", scores 0.
	 */
	public Table(String line, String[][] res, int[][] info){
		this.line = line;
		this.res = res;
		this.info = info;
		tags = new String[res.length];
		scores = new double[res.length];
		reset();
	}

	/**
	 * Copies the rows, tags and scores.
	 */
	public Table clone(){
		Table t = new Table(line, res.clone(), info);
		for(int i=0;i<res.length;i++)
			t.res[i] = res[i].clone();
		t.tags = tags.clone();
		t.scores = scores.clone();
		return t;
	}

	/**
	 * Tags back to "O", scores to 0.
	 */
	public void reset(){
		Arrays.fill(tags, "O");
		Arrays.fill(scores, 0);
	}

	public int size(){
		return res.length;
	}

	public String getTag(int i){
		return tags[i];
	}

	public void setTag(int i, String tag){
		tags[i] = tag;
	}

	public String[] getTags(){
		return tags;
	}

	public void setTags(String[] tags){
		this.tags = tags;
	}

	public double getScore(int i){
		return scores[i];
	}

	public void setScore(int i, double score){
		scores[i] = score;
	}

	public double[] getScores(){
		return scores;
	}

	public void setScores(double[] scores){
		this.scores = scores;
	}

	public String[][] getRes(){
		return res;
	}

	/**
	 * {start, length} of row i in the formatted line.
	 */
	public Object[] getResInfo(int i){
		return new Object[]{info[i][0], info[i][1]};
	}

	/**
	 * The slice of the formatted line that row i stands for.
	 */
	public String getRealWord(int i){
		return line.substring(info[i][0], info[i][0]+info[i][1]);
	}

	public String getFormatedLine(){
		return line;
	}

	/**
	 * A row a line: cells, tag and score, tab-separated.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<res.length;i++){
			for(String cell:res[i])
				sb.append(cell).append('\t');
			sb.append(tags[i]).append('\t').append(scores[i]).append('\n');
		}
		return sb.toString();
	}
}
