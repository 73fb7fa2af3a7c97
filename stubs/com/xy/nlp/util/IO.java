// Stand-in for the NLP library's IO helper.
package com.xy.nlp.util;

import java.io.Closeable;
import java.io.IOException;

public class IO{
	/**
	 * Closes each non-null stream, ignoring IOException.
	 */
	public static void close(Closeable... cs){
		for(Closeable c:cs){
			try{
				if(c!=null)c.close();
			}catch(IOException e){}
		}
	}
}
