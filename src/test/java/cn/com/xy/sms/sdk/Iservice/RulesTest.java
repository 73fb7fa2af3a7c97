/*
 * Checks the rules the parser rests on, using the real dictionary files under data/: white-space
 * handling, digit masking and offsets in tagwords, decode restoring digits, the keyword columns
 * from toTag with and without split words, and both full-width changers.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.xy.nlp.model.Table;
import com.xy.nlp.tokenizer.XyNLP;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

/**
 * The rules of the word table and the changers that the parser rests on.
 */
public class RulesTest {
	
	@Test
	public void tagwordsKeepsOrDropsSpaceAndDecodePutsDigitsBack(){
		// The relative paths need the project root as the working directory; init changes static
		// state that other tests also see.
		Line2WordsTable.init(XyNLP.newEntropyTokenizer("data/smsdic.txt", "data/CoreNatureDictionary.tr.txt"));
		// The space and the newline form one white-space run, which becomes a single space row;
		// the rows are 卡, ' ', 12 (masked as 00) and 元.
		Table table = Line2WordsTable.tagwords("卡 \n12元", true, "04a02");
		assertEquals("卡 12元", table.getFormatedLine());
		assertArrayEquals(new String[]{" ", "w", "_", "_", "_"}, table.getRes()[1]);
		assertArrayEquals(new String[]{"00", "m", "_", "_", "_"}, table.getRes()[2]);
		// 12 starts at offset 2 of "卡 12元" and has length 2.
		assertArrayEquals(new Object[]{2, 2}, table.getResInfo(2));
		Line2WordsTable.decode(table);
		assertEquals("12", table.getRes()[2][0]);
		// Without keepSpace the whole run is removed.
		assertEquals("卡12元", Line2WordsTable.tagwords("卡 \n12元", false, "01a01").getFormatedLine());
	}
	
	@Test
	public void toTagMarksKeywordsAndSplitCharStopsThem(){
		Set<String> keywords = Collections.singleton("余额");
		String[][] res = {{"尾号"}, {"余额"}, {"0000"}, {"，"}, {"元"}};
		for(int i=0;i<res.length;i++)
			res[i] = new String[]{res[i][0], "n", "x", "x", "x"};
		// Column 4 is the keyword, 3 the left keyword and 2 the right keyword; without split
		// words, 余额 reaches every row on either side.
		Line2WordsTable.toTag(res, 4, 3, 2, keywords, false);
		assertArrayEquals(new String[]{"尾号", "n", "余额", "_", "_"}, res[0]);
		assertArrayEquals(new String[]{"余额", "n", "_", "_", "余额"}, res[1]);
		assertArrayEquals(new String[]{"元", "n", "_", "余额", "_"}, res[4]);
		// With split words, '，' ends the reach: 0000 still has 余额 on its left, but 元, past the
		// comma, has none.
		Line2WordsTable.toTag(res, 4, 3, 2, keywords, true);
		assertArrayEquals(new String[]{"0000", "n", "_", "余额", "_"}, res[2]);
		assertArrayEquals(new String[]{"元", "n", "_", "_", "_"}, res[4]);
	}
	
	@Test
	public void changersMakeFullWidthHalfWidthAndLowerCase(){
		// Full-width A, B, 1 and comma fold to ASCII, and the ideographic space turns into a plain
		// space.
		assertEquals("AB1, x", new DXSimpleChanger().change("ＡＢ１，\u3000x"));
		assertEquals("ab1, x", new DXChanger().change("ＡＢ１，\u3000x"));
	}
}
