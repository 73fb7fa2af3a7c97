/*
 * Folds full-width characters to ASCII in a copy of the string; a null string throws
 * NullPointerException at toCharArray.
 */
package cn.com.xy.sms.sdk.Iservice;

import com.xy.nlp.model.XChanger;

/**
 * Full-width forms to their ASCII twins. Example: "ＡＢ１，" gives "AB1,".
 */
public class DXSimpleChanger implements XChanger {
	
	public String change(String s){
		char[] cs = s.toCharArray();
		for(int i=0;i<cs.length;i++){
			// U+FF01..U+FF5E minus 0xFEE0 lands on '!'..'~' (0x21..0x7E); the ideographic space
			// becomes an ASCII space.
			if(cs[i]>='\uFF01'&&cs[i]<='\uFF5E')
				cs[i] -= 0xFEE0;
			else if(cs[i]=='\u3000')
				cs[i] = ' ';
		}
		return new String(cs);
	}
}
