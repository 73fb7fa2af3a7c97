/*
 * Resolves data file names against the folder held in XNerParser.SMS_DIC_PATH, which is read
 * afresh at every call.
 */
package cn.com.xy.sms.sdk.Iservice;

import java.io.File;

/**
 * Finds the data files that sit beside the dictionary.
 */
public class FileDataManager {
	
	/**
	 * The file name in SMS_DIC_PATH. Example: getFile("nercfg", "CRFData.obj").
	 */
	public static File getFile(String type, String name){
		return new File(XNerParser.SMS_DIC_PATH, name);
	}
}
