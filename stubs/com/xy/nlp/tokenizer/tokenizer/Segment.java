// Stand-in for the NLP library's segmenter: longest dictionary match, with nature tagging.
package com.xy.nlp.tokenizer.tokenizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Segment{
	final Map<String,String[]> dic;
	final Map<String,String[]> tr;
	final Set<String> anw = new HashSet<String>();
	int maxLen = 1;
	boolean tagging;

	/**
	 * dic maps a word to {word, nature, freq, ...}; tr maps a nature to its transition counts,
	 * and "" to the column natures.
	 */
	public Segment(Map<String,String[]> dic, Map<String,String[]> tr){
		this.dic = dic;
		this.tr = tr;
		for(String w:dic.keySet())
			maxLen = Math.max(maxLen, w.length());
	}

	public void enablePartOfSpeechTagging(boolean enable){
		tagging = enable;
	}

	/**
	 * s is never given out as one word.
	 */
	public void addAnw(String s){
		anw.add(s);
	}

	/**
	 * {word, nature} tokens covering text exactly: a run of white space is "w", of ASCII digits
	 * "m", of ASCII letters "nx"; else the longest dictionary word, else one character "x".
	 * Example: "卡12月" gives {卡, n}, {12, m}, {月, q}.
	 */
	public List<String[]> seg(String text){
		List<String[]> words = new ArrayList<String[]>();
		String pre = null;
		for(int i=0,e;i<text.length();i=e){
			String nature = kind(text.charAt(i));
			e = i+1;
			if(nature!=null){
				while(e<text.length()&&nature.equals(kind(text.charAt(e))))e++;
			}else{
				nature = "x";
				for(int j=Math.min(text.length(), i+maxLen);j>i;j--){
					String[] entry = dic.get(text.substring(i, j));
					if(entry!=null&&!anw.contains(entry[0])){
						e = j;
						nature = nature(entry, pre);
						break;
					}
				}
			}
			words.add(new String[]{text.substring(i, e), nature});
			pre = nature;
		}
		return words;
	}

	private static String kind(char c){
		return Character.isWhitespace(c)?"w":c>='0'&&c<='9'?"m":c<128&&Character.isLetter(c)?"nx":null;
	}

	/**
	 * The word's first nature, or with tagging on the one with the highest (transition count
	 * from pre + 1) x frequency.
	 */
	private String nature(String[] entry, String pre){
		String best = entry[1];
		double max = -1;
		for(int k=1;tagging&&k+1<entry.length;k+=2){
			double s = (count(pre, entry[k])+1)*Double.parseDouble(entry[k+1]);
			if(s>max){
				max = s;
				best = entry[k];
			}
		}
		return best;
	}

	private int count(String from, String to){
		String[] head = tr.get("");
		String[] row = from==null?null:tr.get(from);
		for(int j=1;head!=null&&row!=null&&j<head.length&&j<row.length;j++){
			if(head[j].equals(to))return Integer.parseInt(row[j].trim());
		}
		return 0;
	}
}
