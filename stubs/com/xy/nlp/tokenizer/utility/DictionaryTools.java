// Stand-in for the NLP library's dictionary store: loaded files are kept by path and shared.
package com.xy.nlp.tokenizer.utility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DictionaryTools{
	static final Map<String,Map<String,String[]>> FILES = new HashMap<String,Map<String,String[]>>();

	/**
	 * Reads a UTF-8 file once, as a map from each line's first field to all its fields. Example:
	 * the line "卡 n 50" split on "[ \t]+" gives 卡 -> {卡, n, 50}. An unreadable file throws
	 * IllegalStateException.
	 */
	public static synchronized Map<String,String[]> load(String path, String split){
		Map<String,String[]> lines = FILES.get(path);
		if(lines==null){
			lines = new HashMap<String,String[]>();
			try{
				BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
				try{
					for(String l=r.readLine();l!=null;l=r.readLine()){
						String[] f = l.trim().split(split);
						if(!f[0].isEmpty()||f.length>1)lines.put(f[0], f);
					}
				}finally{
					r.close();
				}
			}catch(IOException e){
				throw new IllegalStateException("cannot read "+path, e);
			}
			FILES.put(path, lines);
		}
		return lines;
	}

	/**
	 * Drops the files read from these paths, so that the next tokenizer reads them again.
	 */
	public static synchronized void removeCoreDic(String... paths){
		for(String p:paths)
			FILES.remove(p);
	}
}
