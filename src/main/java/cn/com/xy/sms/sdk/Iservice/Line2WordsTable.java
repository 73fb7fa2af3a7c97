/*
 * Builds the CRF input table for a message and fills its keyword columns. tagwords rewrites white
 * space through XNerParser.PAT_ENTER, segments the line with the shared static tokenizer, masks
 * digits and records each word's offset, so that decode can later restore the real text. toTag
 * works on the table's rows and fills the three keyword columns from a keyword set, which getKwSet
 * looks up by scene. init must run before tagwords, because the tokenizer starts out null.
 */
package cn.com.xy.sms.sdk.Iservice;

import com.xy.nlp.model.Table;
import com.xy.nlp.tokenizer.tokenizer.EntropyTokenizer;

import java.util.List;
import java.util.Set;

/**
 * Turns a message into the word table the CRF models tag. Each row is {word, nature, right
 * keyword, left keyword, keyword}, with every digit of the word as '0'. The tokenizer is static.
 */
public class Line2WordsTable {
	
	/**
	 * Shared by every caller in the JVM; it stays null until init is called.
	 */
	static EntropyTokenizer tokenizer;
	
	/**
	 * Sets the tokenizer; null drops it.
	 */
	public static void init(EntropyTokenizer t){
		tokenizer = t;
	}
	
	/**
	 * Each run of white space in content becomes one space when keepSpace, and is removed
	 * otherwise; the rest is split into words. Example: "卡 12" without keepSpace gives the line
	 * "卡12" and rows {卡, n, _, _, _}, {00, m, _, _, _}.
	 */
	public static Table tagwords(String content, boolean keepSpace, String sceneId){
		// The offsets recorded below refer to this rewritten line, not to content, and getRealWord
		// slices this same line.
		String line = XNerParser.PAT_ENTER.matcher(content).replaceAll(keepSpace?" ":"");
		// Throws NullPointerException if init has not set a tokenizer.
		List<String[]> words = tokenizer.SEGMENT.seg(line);
		String[][] res = new String[words.size()][];
		int[][] info = new int[words.size()][];
		// Summing word lengths gives correct offsets only because seg covers the line with no
		// gaps; for "卡 12" the offsets are 0, 1 and 2.
		int start = 0;
		for(int i=0;i<res.length;i++){
			String word = words.get(i)[0];
			// Every digit becomes '0', so feature strings see 0000 for any four-digit number such
			// as 1234; the three '_' cells wait for toTag.
			res[i] = new String[]{word.replaceAll("[0-9]", "0"), words.get(i)[1], "_", "_", "_"};
			info[i] = new int[]{start, word.length()};
			start += word.length();
		}
		return new Table(line, res, info);
	}
	
	/**
	 * Puts each row's real word back into its first cell.
	 */
	public static void decode(Table table){
		for(int i=0;i<table.size();i++){
			// Restores the masked cell from the line slice, turning 00 back into 12, so any
			// feature string built after this sees the real digits.
			table.getRes()[i][0] = table.getRealWord(i);
		}
	}
	
	/**
	 * Marks keywords: keyCol gets the word where it is a keyword, leftCol the nearest keyword
	 * before the row and rightCol the nearest after, "_" where there is none. With
	 * withSplitChar, a word with no CJK character, digit or Latin letter stops a keyword's
	 * reach. Example: keyword 余额 in 余额|，|3000 gives 3000 left keyword 余额, or "_" with
	 * withSplitChar.
	 */
	public static void toTag(String[][] res, int keyCol, int leftCol, int rightCol, Set<String> keywords, boolean withSplitChar){
		String left = "_";
		String right = "_";
		// A single pass fills left keywords with i moving forward and right keywords with j moving
		// backward; each row takes the carried keyword before its own word updates it, so a row's
		// own word never fills its own left or right cell.
		for(int i=0,j=res.length-1;i<res.length;i++,j--){
			res[i][leftCol] = left;
			left = near(res[i][0], left, keywords, withSplitChar);
			res[j][rightCol] = right;
			right = near(res[j][0], right, keywords, withSplitChar);
			res[i][keyCol] = keywords.contains(res[i][0])?res[i][0]:"_";
		}
	}
	
	/**
	 * The nearest keyword once word is passed: word itself if a keyword, "_" if a split word,
	 * else near unchanged.
	 */
	private static String near(String word, String near, Set<String> keywords, boolean withSplitChar){
		if(keywords.contains(word))return word;
		// A split word is one that PAT_SYMBOL erases entirely, such as '，' in the tests; it resets
		// the carried keyword to "_".
		if(withSplitChar&&XNerParser.PAT_SYMBOL.matcher(word).replaceAll("").isEmpty())return "_";
		return near;
	}
	
	/**
	 * The scene's keywords from CRFData.obj, or null when there are none.
	 */
	public static Set<String> getKwSet(String sceneId){
		// Null both when XNerParser.keywords is unset and when it has no entry for the scene.
		return XNerParser.keywords==null?null:XNerParser.keywords.get(sceneId);
	}
}
