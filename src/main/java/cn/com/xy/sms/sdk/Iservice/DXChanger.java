/*
 * Lower-cases ASCII letters after the parent changer has folded full-width forms to ASCII.
 */
package cn.com.xy.sms.sdk.Iservice;

/**
 * Full-width forms to ASCII, then Latin letters to lower case. Example: "ＡＢc" gives "abc".
 */
public class DXChanger extends DXSimpleChanger {
	
	public String change(String s){
		char[] cs = super.change(s).toCharArray();
		for(int i=0;i<cs.length;i++){
			// Only 'A' to 'Z' move: 'A' (65) plus 32 is 'a' (97).
			if(cs[i]>='A'&&cs[i]<='Z')
				cs[i] += 32;
		}
		return new String(cs);
	}
}
