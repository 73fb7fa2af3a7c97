/*
 * Records which data names each type has used, in one static map of sets that are created on first
 * use; the method is synchronized because the map and the sets are plain HashMap and HashSet.
 */
package cn.com.xy.sms.sdk.Iservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Notes which data files are in use, by type.
 */
public class SmsEngineUtil {
	
	static final Map<String,Set<String>> DATA_IN_USE = new HashMap<String,Set<String>>();
	
	/**
	 * Example: recordData("ner_01a01", "xyner") adds ner_01a01 to the set of type xyner.
	 */
	public static synchronized void recordData(String name, String type){
		Set<String> names = DATA_IN_USE.get(type);
		if(names==null){
			names = new HashSet<String>();
			DATA_IN_USE.put(type, names);
		}
		// A name that is already recorded stays in the set once.
		names.add(name);
	}
}
