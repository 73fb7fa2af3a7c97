// Stand-in for the NLP library's CRF feature template.
package com.xy.nlp.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeatureTemplate{
	static final Pattern MACRO = Pattern.compile("%x\\[(-?\\d+),(\\d+)\\]");
	/** Such as "U1:%x[-1,0]/%x[0,1]". */
	public String template;

	/**
	 * Replaces each %x[r,c] with cell v[i+r][c] changed by xc (unchanged when xc is null), and
	 * rows outside the table with _B-1, _B+1 and so on. Example: "U1:%x[-1,0]" at row 0 gives
	 * "U1:_B-1".
	 */
	public String expand(String[][] v, int i, XChanger xc){
		Matcher m = MACRO.matcher(template);
		StringBuffer sb = new StringBuffer();
		while(m.find()){
			int r = i+Integer.parseInt(m.group(1));
			String cell;
			if(r<0)
				cell = "_B"+r;
			else if(r>=v.length)
				cell = "_B+"+(r-v.length+1);
			else{
				cell = v[r][Integer.parseInt(m.group(2))];
				if(xc!=null)cell = xc.change(cell);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(cell));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
