/*
 * Tags named entities in a text message with one or more CRF models chosen for a scene id, and
 * returns the entity spans with their text, offsets and score statistics. The constructor sets up
 * the dictionary path and the tokenizer, which all instances share. parse then splits the text
 * into a word table, runs each model on a copy of it, and merges the tags span by span, letting
 * model weights and average scores settle overlaps. Spans whose scores miss the thresholds are
 * then reset to "O". Models are read with Kryo from files under a directory chosen by
 * classEndName, trying older formats when the current one fails. They are cached per version in
 * MAP_MODELS, and clean drops parts of this static state.
 */
package cn.com.xy.sms.sdk.Iservice;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.xy.louds.louds.MapTailLOUDSTrie;
import com.xy.nlp.crf.CRFModel;
import com.xy.nlp.crf.CRFTrieModel;
import com.xy.nlp.model.FeatureFunction;
import com.xy.nlp.model.FeatureTemplate;
import com.xy.nlp.model.Model;
import com.xy.nlp.model.Table;
import com.xy.nlp.model.TrieModel;
import com.xy.nlp.tokenizer.XyNLP;
import com.xy.nlp.tokenizer.tokenizer.EntropyTokenizer;
import com.xy.nlp.tokenizer.utility.DictionaryTools;
import com.xy.nlp.util.IO;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

@SuppressWarnings("unchecked")
public class XNerParser implements XRouterInterface{
	
	/**
	 * Built lazily by readDataV2, with only the V2 marker in its context.
	 */
	static Kryo v2Kryo;
	/**
	 * Built lazily by loadCRFData, and it registers only ModelFile.
	 */
	static Kryo crfDataKryo;
	/**
	 * Set once inside loadFromFile after TrieModel.XC has been installed.
	 */
	static boolean initNew;
	/**
	 * Set once inside readDataOld after Model.XC has been installed.
	 */
	static boolean initOld;
	/**
	 * Shared by readDataV1 and readDataOld, each of which rebuilds it for its own format.
	 */
	static Kryo formatKryo;
	/**
	 * Holds "V1" or "old" for the format formatKryo is currently set up for. A failed read sets it
	 * back to null, so the next call builds a fresh instance.
	 */
	static String kryoFormat = null;
	/**
	 * Maps a version key (classEndName, or "" as the default) to the directory that holds that
	 * version's model files.
	 */
	public static final Map<String,String> MAP_XPATH = new HashMap<String,String>();
	/**
	 * Maps a version key to a cache from model id to Model, which getModel fills.
	 */
	static final Map<String,Map<String,Model>> MAP_MODELS = new HashMap<String,Map<String,Model>>();
	/**
	 * Removes the position prefix from a tag, so "B-XX" becomes "XX".
	 */
	static java.util.regex.Pattern PAT_NER = java.util.regex.Pattern.compile("([BIES])-(.+)");
	/**
	 * Matches words made only of whitespace, NUL or the private-use character U+E811.
	 */
	static java.util.regex.Pattern PAT_ENTER = java.util.regex.Pattern.compile("[\\s\0\ue811]+");
	/**
	 * Finds any character that is not a CJK unified ideograph, digit or ASCII letter.
	 * mergeTagScore uses it on one-token overlaps.
	 */
	static java.util.regex.Pattern PAT_SYMBOL = java.util.regex.Pattern.compile("[^\u4E00-\u9FA50-9a-zA-Z]");
	/**
	 * The classEndName the shared tokenizer was last built for. When a different version arrives,
	 * the tokenizer is rebuilt.
	 */
	public static String PRE_VER = null;
	/**
	 * Directory of the dictionary files. Once set it always ends with "/".
	 */
	public static String SMS_DIC_PATH = null;
	/**
	 * When true, new per-version model caches are WeakHashMaps, so the garbage collector may drop
	 * their entries.
	 */
	public static boolean BOOL_WEAK = false;
	public static boolean ENV_ANDROID = false;
	/**
	 * Makes initConfig read the thresholds only once per process.
	 */
	public static boolean CONF_INIT = false;
	String classEndName = "";
	static String DATA_TYPE = "nercfg";
	static String DATA_FILE = "CRFData.obj";
	public boolean OUTPUT_TAG_SCORE = false;
	public boolean ONLY_USE_ONEMODEL = false;
	/**
	 * Span thresholds, used by checkTableScore: minimum average score of a span.
	 */
	static double avgmin = 0.66;
	/**
	 * A span shorter than four tokens fails if any one token scores below this.
	 */
	static double tagmin = 0.5;
	/**
	 * Largest allowed gap between a span's highest and lowest token score.
	 */
	static double tagdis = 0.5;
	/**
	 * Minimum score of a one-token span.
	 */
	static double sigmin = 0.609;
	/**
	 * Compared with the per-token scores inside fixTag.
	 */
	static double posmin = 0.72;
	/**
	 * Scales the weight difference between two conflicting models in dealConflict. With weights
	 * 100 and 80 the margin is 20 × 0.01 = 0.2.
	 */
	static double weight_threshold = 0.01;
	 
	/**
	 * Scene id to its model list, read from the CRFData file.
	 */
	static Map<String,List<ModelFile>> modelscanner = null;
	/**
	 * Scene id to the model ids to run for it.
	 */
	public static Map<String,String[]> sidModels = null;
	/**
	 * Keyword set id to its keywords.
	 */
	public static Map<String,Set<String>> keywords = null;
	/**
	 * Model id to an array whose first element is a keyword set id. An optional second element of
	 * "false" turns off the split-char flag.
	 */
	public static Map<String,String[]> sidKeywords = null;
	/**
	 * Reads models in the current format. loadFromFile synchronizes on it.
	 */
	static Kryo kryo = new Kryo();
	
	static{
		// Reference tracking must match the setting the files were written with, or reading fails.
		kryo.setReferences(false);
		// The V3 and V2 markers go into the Kryo context only when Model.isV1() reports false.
		if(!Model.isV1()){
			kryo.getContext().put("MODEL.V3", "MODEL.V3");
			kryo.getContext().put("MODEL.V2", "MODEL.V2");
		}
		// Classes are resolved through the loader of the trie library's classes.
		kryo.setClassLoader(MapTailLOUDSTrie.class.getClassLoader());
		// Kryo gives registration ids in the order of these calls, so this order must match the
		// order used when the files were written.
		kryo.register(CRFTrieModel.class);
		kryo.register(FeatureFunction.class);
		kryo.register(FeatureTemplate.class);
	}
	
	/**
	 * Leaves sid and params unset.
	 */
	public XNerParser(){}
	
	/**
	 * sid is cut to its first five characters, so it needs at least five. params must not be null,
	 * because params.get runs before any null check.
	 */
	public XNerParser(String sid, Map<String, String> params){
		this.sid = sid.substring(0,5);
		this.params = params;
		classEndName = params.get("classEndName");
		classEndName = (classEndName!=null&&!classEndName.equalsIgnoreCase("null"))?classEndName:"";
		// The path is resolved only once for all instances: either from params (then BOOL_WEAK and
		// ENV_ANDROID are set too) or from MAP_XPATH through getPath.
		if(SMS_DIC_PATH==null){
			SMS_DIC_PATH = params.get("SMS_DIC_PATH");
			if(SMS_DIC_PATH==null){
				SMS_DIC_PATH = getPath();
			}else{
				BOOL_WEAK = "true".equals(params.get("CONF_CACHE_LIMIT"));
				ENV_ANDROID = true;
			}
			SMS_DIC_PATH = SMS_DIC_PATH.endsWith("/")?SMS_DIC_PATH:(SMS_DIC_PATH+"/");
		}
		// A version change rebuilds the tokenizer but keeps SMS_DIC_PATH. For example, PRE_VER ""
		// with classEndName "x" triggers a rebuild.
		if(PRE_VER==null||!PRE_VER.equals(classEndName)){
			PRE_VER = classEndName;
			ParseUtilCommon.reset("newEntropyTokenizer");
			try {
				EntropyTokenizer tokenizer = XyNLP.newEntropyTokenizer(SMS_DIC_PATH+"smsdic.txt", SMS_DIC_PATH + "CoreNatureDictionary.tr.txt");
				tokenizer.SEGMENT.enablePartOfSpeechTagging(true);  //启用词性标注
				tokenizer.SEGMENT.addAnw("到流");
				// Hands the tokenizer to Line2WordsTable, which parse later uses through its
				// static methods.
				Line2WordsTable.init(tokenizer);
			}catch(Exception e) {
				// Clearing the path and the version makes the next constructor read the dictionary
				// path again and rebuild the tokenizer instead of reusing a failed one.
				SMS_DIC_PATH = null;
				PRE_VER = null;
				throw e;
			}
			ParseUtilCommon.tick("newEntropyTokenizer");
		}
		// Each flag changes only when its key is present, so it otherwise keeps its field default
		// of false.
		if(params!=null&&params.containsKey("OUTPUT_TAG_SCORE")){
			OUTPUT_TAG_SCORE = "true".equalsIgnoreCase(params.get("OUTPUT_TAG_SCORE"));
		}
		if(params!=null&&params.containsKey("ONLY_USE_ONEMODEL")){
			ONLY_USE_ONEMODEL = "true".equalsIgnoreCase(params.get("ONLY_USE_ONEMODEL"));
		}
	}
	
	public void setCache(Map<String,String> cache){
		this.cache = cache;
	}
	
	/**
	 * Returns null when no model loads, or when no entity is found and OUTPUT_TAG_SCORE is off.
	 * Each NERS entry is an eight-element list: tag, text, start offset, length, then average,
	 * max, min and gap of the token scores.
	 */
	public Map<String,Object> parse(String content){
		Map<String,Object> rs = null;
		initConfig();
		List<ModelFile> modellist =getModelList(sid);
		if(modellist!=null && modellist.size()!=0){
			ParseUtilCommon.reset("Line2WordsTable");
			// The second argument is true only for scene "04a02".
			Table table = Line2WordsTable.tagwords(content,"04a02".equals(sid),sid);
			ParseUtilCommon.tick("Line2WordsTable");

			ParseUtilCommon.reset("label");
			// Writes the merged, threshold-filtered tags back into table.
			table = multiModelTag(modellist,table);
			ParseUtilCommon.tick("label");
			ParseUtilCommon.reset("decodetable");
			Line2WordsTable.decode(table);
			ParseUtilCommon.tick("decodetable");
			List<List<Object>> list = new ArrayList<List<Object>>();
			String fmtl = table.getFormatedLine();

			// The loop runs once past the last token, so a span still open at the end gets
			// flushed. Tags O, P*, M* and F* are treated as no entity. With stripped tags X, X, O,
			// Y this gives two spans: X over tokens 0 to 1 and Y at token 3. Neighbouring spans of
			// the same type join into one.
			int pretagIdx = -1;
			String pretag = null;
			List<Object> obj = null;
			int tableLen=table.size();
			for (int i = 0; i < tableLen+1;i++) {
				String tag = null;
				if(i<tableLen){
					tag = table.getTag(i);				
					tag = PAT_NER.matcher(tag).replaceAll("$2");
					if (tag==null||"O".equals(tag)||tag.startsWith("P")||tag.startsWith("M")||tag.startsWith("F")){
						tag = null;
					}					
				}
				// Closes the current span when the type changes, and scores it over tokens
				// pretagIdx to i-1.
				if(pretag!=null && (i==tableLen || !pretag.equals(tag))){
					setScore(obj,pretagIdx,i,table);
					list.add(obj);					
					pretag = null;
					pretagIdx = -1;
				}
				if(pretag == null && tag!=null){
					pretag = tag;
					if(pretagIdx==-1)
						pretagIdx = i;
					obj = new ArrayList<Object> ();
					// From getResInfo, element 0 is the start offset in the formatted line and
					// element 1 is the length. Slot 1 (the text) and slots 4 to 7 (scores) are
					// filled later.
					Object[]t = table.getResInfo(i);
					Integer ni = (Integer)t[0];
					Integer nl = (Integer)t[1];
					obj.add(pretag);
					obj.add(null);
					obj.add(ni);
					obj.add(nl);
					obj.add(null);
					obj.add(null);
					obj.add(null);
					obj.add(null);
				}else if(pretag!=null && pretag.equals(tag)){
					Object[]t = table.getResInfo(i);
					Integer nl = (Integer)t[1];
					// Each further token of the same type adds its length to the span.
					obj.set(3, (Integer)obj.get(3) + nl);
				}
			}
			// One column per token. The rows are the word, the raw tag and the score.
			String[][] tagscore = new String[3][table.size()];
			for (int i = 0; i < table.size(); i++) {
				tagscore[0][i] = table.getRealWord(i);
				tagscore[1][i] = table.getTag(i);
				tagscore[2][i] = String.valueOf(table.getScore(i));
			}
			if (OUTPUT_TAG_SCORE) {
				rs = new HashMap<String, Object>();
				rs.put("TAG_SCORE", tagscore);
			}
			if(!list.isEmpty()){
				for (List<Object> nobj : list) {
					Integer ni = (Integer)nobj.get(2);
					Integer nl = (Integer)nobj.get(3);
					// Takes the span text out of the formatted line using the offsets gathered
					// above.
					nobj.set(1,fmtl.substring(ni, ni+nl));
				}
				if (rs == null) {
					rs = new HashMap<String, Object>();
				}
				Map<String, Object> ners = new HashMap<String, Object>();
				ners.put("FORMATED_LINE", fmtl);
				ners.put("NERS", list);
				ners.put("TAG_SCORE", tagscore);
				// The FTS string is added only when CONF_FEATURE_CACHE is "true", and only when
				// ners2FTS succeeds.
				if(params!=null&&"true".equals(params.get("CONF_FEATURE_CACHE"))){
					String fts = ners2FTS(fmtl,list);
					if(fts!=null)
						rs.put("FTS", fts);
				}
				rs.put("CRF_NERS", ners);
				if(params!=null&&"true".equals(params.get("CONF_CRF_DEBUG"))){
					rs.put("TBFTS", table.toString());
				}
			}
		}
		return rs;
	}
	/**
	 * Fills slots 4 to 7 with the average, max, min and max minus min of the scores over tokens
	 * start to end-1. Scores 0.9 and 0.7 give 0.8, 0.9, 0.7 and 0.2. The -1 values mark a min or
	 * max not yet set.
	 */
	private static void setScore(List<Object> nobj,int start ,int end,Table table) {
		if(nobj!=null&&table!=null&&end!=0){
			double min =-1;
			double max =-1;
			double total = 0;
			for(int i=start;i<end;i++){
				double score =table.getScore(i);
				if(min==-1)
					min=score;
				if(max==-1)
					max=score;
				if(score>max)
					max=score;
				if(score<min)
					min=score;
				total+=score;
			}
			double avgsc = total/(end-start);
			double gapsc = max - min;
			nobj.set(4,avgsc);
			nobj.set(5, max);
			nobj.set(6, min);
			nobj.set(7, gapsc);
		}
	}
	/**
	 * Marks each character covered by an entity with that entity's tag. It then copies uncovered
	 * characters as they are and swaps each run of one tag for a tab-delimited k`/v` pair. For
	 * content "ab12c" and tag X at offset 2 with length 2, the result is "ab", then
	 * "\tk`X\tv`12\t", then "c". Any exception, such as offsets that are not Integers, returns
	 * null.
	 */
	public static String ners2FTS(String content,List<List<Object>> ners) {
		if(ners==null)
			return null;
		try{
			String [] keys =new String[content.length()];
			for(List<Object> ner:ners) {
				int begin = (int)ner.get(2);
				int len= (int)ner.get(3);
				String key = (String)ner.get(0);
				for(int i=begin;i<begin+len&&i<keys.length;i++) {
					keys[i]=key;
				}
			}
			int begin =-1;
			String prekey=null;
			StringBuffer sb =new StringBuffer();
			for(int i=0;i<keys.length+1;i++) {
				if(prekey != null && (i==keys.length || !prekey.equals(keys[i]))) {
					String kv = "\tk`"+prekey+"\tv`"+content.substring(begin, i)+"\t";
					sb.append(kv);
					prekey=null;
					begin=-1;
				}
				if(prekey == null&&i<keys.length&&keys[i]!=null) {
					prekey = keys[i];
					if(begin==-1)begin=i;
				}
				if(i<keys.length&&keys[i]==null)
					sb.append(content.charAt(i));
			}
			return sb.toString();
		}catch(Exception e) {}
		return null;
	}
	private void fixTag(Table table,Table postable) {
		int l =table.size();
		int tagsize = 0;
		double sc = 0;
		boolean suc = true;
		int sti =0;
		double min =1;
		double max = 0;
		double ps;
		int l_1 = l-1;
		Double[] scls = null;	
		boolean third = false ;
		for(int i=0;i<l;i++) {
			int taglength;
			String tag =table.getTag(i);
			String tag2 =table.getTag(i);
			ps=postable.getScore(i);
			table.setScore(i, ps);
			if(PAT_ENTER.matcher(table.getRealWord(i)).matches()){
				ps=1;
			}
			if(!tag.equals(tag2)&&ps>posmin){
				tag=tag2;
				table.setTag(i, tag);
			}
			taglength = tag.length();
			if(taglength>2)
				tag = PAT_NER.matcher(tag).replaceAll("$2");
			else {
				if(tagsize>0&&i<l_1&&table.getTag(i+1).length()>2) {
					if(scls==null) {
						taglength=3;
						scls = new Double[] {(double)tagsize,sc,1.0,0.0,i+1.0};
					}else{
						third=true;
						taglength=3;
					}
				}
			}
			if((third||taglength<3||i==l_1)&&tagsize>0) {
				if(min<tagmin && tagsize<4) {
					suc = false;
				}else if(sc/tagsize<avgmin) {
					suc = false;
				}else if(max-min>tagdis) {
					suc = false;
				}else if(tagsize ==1 && sc<sigmin){
					suc =false;
				}
				if(!suc) {
					suc = true;
					int j =i;
					while(j>sti) {
						j--;
						table.setTag(j, "O");
					}
				}
				if(scls==null) {
					tagsize = 0;
					sc=0;
					min=1;
					max=0;
				}else {
					tagsize-=scls[0].intValue();
					sc -=scls[1];
					min=scls[2];
					max=scls[3];
					sti=i+1;
					scls = null;
				}
				third=false;
			}
			if(taglength>2){
				if(tagsize==0)sti=i;
				tagsize++;
				sc+=ps;
				if(ps<min)min=ps;
				if(scls!=null&&ps<scls[2])scls[2]=ps;
				if(ps>max)max=ps;
				if(scls!=null&&ps>scls[3])scls[3]=ps;
			}
		}
	}
	/**
	 * Each model tags a clone of the table, and the result is merged into table. resultWeight is
	 * shared across models, so later merges know which model's weight holds each kept span.
	 */
	private Table multiModelTag(List<ModelFile> modellist, Table table) {
		Table new_table = null;
		try{
			new_table = table.clone();
			Map<String,Integer> resultWeight = new HashMap<String,Integer>();
			// The trie cache is turned on only when several models run. The finally block always
			// clears it.
			if(modellist.size() > 1) TrieModel.setCache();
			for (ModelFile modelFile : modellist) {	
				Model model = modelFile.getModel();
				if(model != null){
					Set<String> keywords = model.getKeyWord();
					if(keywords != null)
						Line2WordsTable.toTag(new_table.getRes(), 4, 3, 2,keywords,model.withSplitChar());
					((CRFTrieModel)model).posttag(new_table);
					removePMF(new_table);
					mergeTagScore(table,new_table,modelFile,resultWeight);
					// The clone is reset after each merge, before the next model tags it.
					new_table.reset();
				}
			}
			
			// Runs once, after all models, on the merged tags.
			checkTableScore(table);
		}catch(Exception e){
			ParseUtilCommon.errorLog(e.getMessage(),e);
			// On any failure the error is logged, and the table is reset and returned so that
			// parse goes on with it.
			table.reset();
			return table;
		}finally{
			TrieModel.cleanCache();
		}
		return table;
	}
	/**
	 * merge codes per token: 0 gives "O", 1 keeps table1's tag and score, 2 takes table2's. Tokens
	 * with code 0 still take table2's score. The merged arrays replace table1's tags and scores.
	 */
	private Table mergeTagScore(Table table1, Table table2, ModelFile modelFile,Map<String,Integer> resultWeight) {
		String[] new_tag = new String[table1.size()];
		double[] new_score = new double[table1.size()];
		int[] merge = new int[table1.size()];
		List<int[]> result1 = getResult(table1.getTags());
		List<int[]> result2 = getResult(table2.getTags());
		for(int i=0;i<result1.size();i++){
			int[] item = result1.get(i);
			for(int j = item[0];j<item[1];j++){
				merge[j] = 1;
			}
		}
		for(int i=0;i<result2.size();i++){
			int[] item = result2.get(i);
			// A span already in table1 keeps that model's weight until dealConflict decides.
			if(!resultWeight.containsKey(item[0]+"_"+item[1]))
				resultWeight.put(item[0]+"_"+item[1], modelFile.getWeight());
			for(int j = item[0];j<item[1];j++){
				// A token no span of table1 covers goes straight to table2.
				if(merge[j] == 0){
					merge[j] = 2;
				}else{
					int[] item1 = getResultItem(j,result1);
					int[] item2 = getResultItem(j,result2);
					int[] overlapItem = getOverlapItem(item1,item2);
					// When the overlap is one token holding a symbol, only that token becomes "O"
					// and the scan of this span goes on. For example, two spans that meet only at
					// "," keep their other tokens.
					if(overlapItem != null && (overlapItem[1] - overlapItem[0]) == 1){
						java.util.regex.Matcher symbolMatcher = PAT_SYMBOL.matcher(table1.getRealWord(overlapItem[0]));
						if(symbolMatcher.find()){
							merge[j] = 0;
							continue;
						}
					}
					// dealConflict re-marks both whole spans, so the rest of this table2 span is
					// not scanned here.
					dealConflict(j,merge,item1,item2,table1,table2,modelFile,resultWeight);
					break;
				}
			}
		}
		for(int i=0;i<merge.length;i++){
			if(merge[i] == 1){
				new_tag[i] = table1.getTag(i);
				new_score[i] = table1.getScore(i);
			}else if(merge[i] == 2){
				new_tag[i] = table2.getTag(i);
				new_score[i] = table2.getScore(i);
			}else{
				new_tag[i] = "O";
				new_score[i] = table2.getScore(i);
			}
		}
		table1.setTags(new_tag);
		table1.setScores(new_score);
		return table1;
	}
	/**
	 * Clears all of item1 and the part of item2 scanned so far, then re-marks the winning span and
	 * stores its key with its weight. Both old keys are removed first. weight1 is 0 when item1's
	 * span has no recorded weight. With equal weights the higher average wins, and a tie goes to
	 * item1. A loser's tokens outside the winner become "O".
	 */
	private void dealConflict(int j, int[] merge, int[] item1, int[] item2, Table table1, Table table2, ModelFile modelFile,Map<String,Integer> resultWeight) {
		//清空当前行merge
		setmerge(item1[0],item1[1],merge,0);
		setmerge(item2[0],j,merge,0);
		String item1key = item1[0]+"_"+item1[1];
		String item2key = item2[0]+"_"+item2[1];
		int weight1 = 0;
		if(resultWeight.containsKey(item1key))
			weight1 = resultWeight.get(item1key);
		int weight2 = modelFile.getWeight();
		if(resultWeight.containsKey(item1key))
			resultWeight.remove(item1key);
		if(resultWeight.containsKey(item2key))
			resultWeight.remove(item2key);
		double score1 = getAvgScore(item1,table1.getScores());
		double score2 = getAvgScore(item2,table2.getScores());
		int diff_w1_w2 = Math.abs(weight1 - weight2);
		if(weight1 == weight2){
			if(score2 - score1 > 0){
				setmerge(item2[0],item2[1],merge,2);
				resultWeight.put(item2key, weight2);
			}else{
				setmerge(item1[0],item1[1],merge,1);
				resultWeight.put(item1key, weight1);
			}
		}else if(weight1 > weight2){
			// The heavier model keeps the span unless the challenger's average is higher by more
			// than the weight difference times weight_threshold. With weights 100 and 80 that
			// means more than 0.2.
			if(score2 - score1 > diff_w1_w2*weight_threshold){
				setmerge(item2[0],item2[1],merge,2);
				resultWeight.put(item2key, weight2);
			}else{
				setmerge(item1[0],item1[1],merge,1);
				resultWeight.put(item1key, weight1);
			}
		}else{
			// item1, from the lighter model, keeps the span only if its average is more than that higher.
			if(score1 - score2 <= diff_w1_w2*weight_threshold){
				setmerge(item2[0],item2[1],merge,2);
				resultWeight.put(item2key, weight2);
			}else{
				setmerge(item1[0],item1[1],merge,1);
				resultWeight.put(item1key, weight1);
			}
		}
	}

	/**
	 * Resets a span to "O" when it fails any threshold. With the defaults, scores 0.9 and 0.3
	 * fail, because 0.3 < 0.5 and the span has fewer than four tokens. Three tokens at 0.7 pass:
	 * the average 0.7 ≥ 0.66 and the gap is 0.
	 */
	private void checkTableScore(Table table) {
		List<int[]> result = getResult(table.getTags());
		for(int[] item:result){
			boolean suc = true;
			double min =-1;
			double max =-1;
			for(int i =item[0];i<item[1];i++) {
				double score =table.getScore(i);
				if(min==-1)
					min=score;
				if(max==-1)
					max=score;
				if(score>max)
					max=score;
				if(score<min)
					min=score;
			}
			double avg = getAvgScore(item,table.getScores());
			int tagsize = item[1] - item[0];
			if(min<tagmin && tagsize<4) {
				suc = false;
			}else if(avg<avgmin) {
				suc = false;
			}else if(max-min>tagdis) {
				suc = false;
			}else if(tagsize ==1 && avg<sigmin){
				suc =false;
			}
			if(!suc) {
				for(int i =item[0];i<item[1];i++) {
					table.setTag(i, "O");
				}
			}
		}
	}
	/**
	 * Same P/F/M prefix rule that parse applies, here applied to each model's output before the
	 * merge.
	 */
	private static void removePMF(Table table) {
		for(int i = 0;i<table.size();i++){
			String tag = table.getTag(i);
			if(tag.startsWith("P")||tag.startsWith("F")||tag.startsWith("M")){
				table.setTag(i, "O");
			}
		}
	}
	/**
	 * Spans are half-open [start, end). If one span contains the other, the inner array itself is
	 * returned, and equal spans give item2. A partial overlap returns a new array, so [2,5) and
	 * [4,7) give [4,5). Disjoint spans give null.
	 */
	private static int[] getOverlapItem(int[] item1, int[] item2) {
		int[] item = null;
		if(item1[1]>item2[0] && item2[1]>item1[0]){
			//有交集
			if(item1[0]<=item2[0] && item1[1]>=item2[1]){
				//item2是item1的子集
				item = item2;
			}else if(item2[0]<=item1[0] && item2[1]>=item1[1]){
				item = item1;
			}else{
				if(item1[0]<item2[0] && item1[1]<item2[1]){
					item = new int[]{item2[0],item1[1]};
				}
				if(item2[0]<item1[0] && item2[1]<item1[1]){
					item = new int[]{item1[0],item2[1]};
				}
			}
		}
		return item;
	}
	/**
	 * Sets code r on every index in [begin, end).
	 */
	private void setmerge(int begin, int end, int[] merge, int r) {
		for(int y = begin;y<end;y++){
			merge[y] = r;
		}
	}
	/**
	 * Returns the first span that contains index, or null.
	 */
	private int[] getResultItem(int index, List<int[]> result) {
		int[] item = null;
		for(int i=0;i<result.size();i++){
			int[] it = result.get(i);
			if(index>=it[0]&&index<it[1]){
				item = it;
				break;
			}
		}
		return item;
	}
	/**
	 * An empty range gives 0/0, which is NaN.
	 */
	private double getAvgScore(int[] item,double[] score) {
		double total_score = 0;
		int size = 0;
		for(int i=item[0];i<item[1];i++){
			total_score +=score[i];
			size++;
		}
		return total_score/size;
	}
	/**
	 * Groups tokens into [start, end) spans by the type after the first "-". A span closes at the
	 * first tag that does not end with "-type", and that tag opens a new span if it carries a "-".
	 * For B-X, I-X, O, S-Y the result is [0,2) and [3,4). Null entries neither open nor close a
	 * span. A span still open at the end runs to tag.length and is always kept.
	 */
	private List<int[]> getResult(String[] tag) {
		List<int[]> result = null;
		if(tag==null)return result;
		result = new ArrayList<int[]>();
		int be = -1;
		String t =null;
		for(int i=0;i<tag.length;i++){
			if(t==null&&(tag[i]!=null&&!"O".equals(tag[i]))){
				if(be==-1&&tag[i].contains("-")){
					be=i;
					t = tag[i].split("-")[1];
				}
			}else if(tag[i]!=null){
				if(be!=-1&&!tag[i].endsWith("-"+t)){
					int[] item = new int[]{be,i};
					if(tag[be].startsWith("S")||(tag[be].endsWith("-"+t)&&tag[i-1].endsWith("-"+t)))
						result.add(item);
					if(!"O".equals(tag[i])&&tag[i].contains("-")){
						be=i;
						t = tag[i].split("-")[1];
					}else{
						be=-1;
						t=null;
					}
				}
			}
		}
		if(be!=-1){
			int[] item = new int[]{be,tag.length};
			result.add(item);

		}
		return result;
	}
	
	
	/**
	 * There are three sources, tried in order: the scanner list (skipped when ONLY_USE_ONEMODEL is
	 * set), then sidModels, then the scene id itself as a model id. The first two are
	 * all-or-nothing: if one model fails to load, the list is cleared. A sidModels failure also
	 * drops entries the scanner added. Keyword sets from sidKeywords are attached last.
	 */
	public List<ModelFile> getModelList(String sceneId) {
		List<ModelFile> modelList = new ArrayList<ModelFile>();
		initModelScanner();
		if(!ONLY_USE_ONEMODEL &&modelscanner!=null&&modelscanner.containsKey(sceneId)){
			List<ModelFile> models =  modelscanner.get(sceneId);
			if(models!=null){
				boolean allload = true;
				for (ModelFile modelFile : models) {
					recordData(modelFile.getMid());
					Model model = getModel(modelFile.getMid());
					if(model!=null){
						if(model.extend == null){
							Set<String> kws = Line2WordsTable.getKwSet(sceneId);
							if(kws!=null&&!kws.isEmpty()){
								model.extend = new HashMap<String,Object>();
								model.extend.put("KEYWORD", kws);
							}
						}
						modelFile.setModel(model);
						// contains relies on ModelFile.equals to skip repeats.
						if(!modelList.contains(modelFile))modelList.add(modelFile);
					}else{
						allload=false;
					}
				}
				if(!allload){
					modelList.clear();
				}
			}
		}
		if(sidModels!=null){
			String[] sids =  sidModels.get(sceneId);
			if(sids!=null&&sids.length>0){
				boolean allload = true;
				List<String> lefts = new ArrayList<String>(10);
				List<Integer> leftsIdx = new ArrayList<Integer>(10);
				int i=0;
				for(String sid:sids){
					recordData(sid);
					Model model = getModel(sid);
					if(model!=null){
						ModelFile modelFile = new ModelFile(sid, sceneId, model, 100, null);
						modelList.add(modelFile);
					}else{
						allload=false;
						modelList.add(null);
						lefts.add(sid);
						leftsIdx.add(i);
						
					}
					i++;
				}
				// Each failed id is tried once more. getModel caches a failed load as null and
				// treats null as absent, so the retry reads the file again. The first id that
				// still fails ends the retry.
				if(!allload){
					i=0;
					allload = true;
					for(String sid:lefts){
						Model model = getModel(sid);
						if(model!=null){
							ModelFile modelFile = new ModelFile(sid, sceneId, model, 100, null);
							modelList.set(leftsIdx.get(i++),modelFile);
						}else{
							allload=false;
							break;
						}
					}
				}
				if(!allload)modelList.clear();
			}
		}
		if(modelList==null||modelList.size()==0){
			Model model = getModel(sceneId);
			if(model!=null){
				if(model.extend == null){
					Set<String> kws = Line2WordsTable.getKwSet(sceneId);
					if(kws!=null&&!kws.isEmpty()){
						model.extend = new HashMap<String,Object>();
						model.extend.put("KEYWORD", kws);
					}
				}
				
				ModelFile modelFile = new ModelFile(sceneId, sceneId, model, 100, null);
				modelList.add(modelFile);
			}
		}
		if(modelList!=null&&!modelList.isEmpty()&&keywords!=null&&sidKeywords!=null){
			for(ModelFile mf:modelList){
				String sid = mf.getMid();
				String[] arrs =sidKeywords.get(sid);
				if(arrs!=null){
					String kwid = arrs[0];
					Set<String> kws = keywords.get(kwid);
					if(kws!=null){
						Model model = mf.getModel();
						if(model.extend ==  null)
							model.extend = new HashMap<String,Object>();
						model.extend.put("KEYWORD", kws);
						// The split-char flag is set unless a second element says "false",
						// compared without regard to case.
						if(arrs.length==1||!arrs[1].equalsIgnoreCase("false")){
							model.extend.put("KEYWORD_WITH_SPLIT_CHAR", true);
						}
					}
				}
			}
		}
		return modelList;
	}
	/**
	 * Use is recorded on every call. The data file is read only while both maps are null, such as
	 * at the start or after clean("CRFData").
	 */
	private void initModelScanner() {
		recordCRFData();
		if(modelscanner==null&&sidModels==null){
			initCRFData();
		}
	}
	/**
	 * A missing or unreadable file changes nothing, so the next parse tries again. modelscanner is
	 * only set when still null, while the other three maps are always overwritten, even with null.
	 */
	private static void initCRFData() {
		File file = FileDataManager.getFile(DATA_TYPE,DATA_FILE);
		Map<String, Object> data = loadCRFData(file);
		if(data!=null){
			if(data.containsKey("ModelScanner")){
				try{
					Map<String,List<ModelFile>> ms = (Map<String,List<ModelFile>>)data.get("ModelScanner");
					if(ms!=null&&modelscanner==null){
						modelscanner = ms;
					}
				}catch(Exception e){}
			}
			sidModels = (Map<String,String[]>)data.get("SID_MODELS");
			keywords = (Map<String,Set<String>>)data.get("KEYWORDS");
			sidKeywords = (Map<String,String[]>)data.get("SID_KEYWORDS");
		}
	}
	
	/**
	 * Any read failure returns null. Both streams are closed in every case.
	 */
	private static Map<String,Object> loadCRFData(File file){
		if(crfDataKryo==null){
			crfDataKryo = new Kryo();
			crfDataKryo.setReferences(false);
			crfDataKryo.register(ModelFile.class);
		}
		InputStream is = null;
		Input input = null;
		Map<String,Object> o= null;
		try{
			is = new FileInputStream(file);
			input = new Input(is,2048);
			o = (Map<String, Object>)crfDataKryo.readClassAndObject(input);
		}catch(Exception e){
			return o;
		}finally{
			IO.close(new Closeable[]{is, input});
		}
		return o;
	}
	
	/**
	 * CONF_INIT is set even on failure. The strings are all fetched first and then parsed in
	 * order, so a bad tagmin still applies avgmin, while tagmin and every value after it keep
	 * their defaults.
	 */
	private void initConfig() {
		if(!CONF_INIT){
			try{
				String avgmin_str = EngineConfiguration.getConfBy("xyner", "avgmin");
				String tagmin_str =EngineConfiguration.getConfBy("xyner", "tagmin");
				String tagdis_str = EngineConfiguration.getConfBy("xyner", "tagdis");
				String sigmin_str =EngineConfiguration.getConfBy("xyner", "sigmin");
				String posmin_str = EngineConfiguration.getConfBy("xyner", "posmin");
				String wt_str = EngineConfiguration.getConfBy("xyner", "weight_threshold");
				avgmin = avgmin_str!=null?Double.parseDouble(avgmin_str):avgmin;
				tagmin = tagmin_str!=null?Double.parseDouble(tagmin_str):tagmin;
				tagdis = tagdis_str!=null?Double.parseDouble(tagdis_str):tagdis;
				sigmin = sigmin_str!=null?Double.parseDouble(sigmin_str):sigmin;
				posmin = posmin_str!=null?Double.parseDouble(posmin_str):posmin;
				weight_threshold = wt_str!=null?Double.parseDouble(wt_str):weight_threshold;
			}catch(Exception e){}
			CONF_INIT = true;
		}
	}
	String sid;
	private Map<String,String> params;
	private Map<String,String> cache;
	
	/**
	 * Records the use of model id mid under the same "ner_" prefix that the model file names
	 * carry.
	 */
	private void recordData(String mid){		
		SmsEngineUtil.recordData("ner_"+mid, "xyner");
	}
	private static void recordCRFData(){
		SmsEngineUtil.recordData("CRFData", "nercfg");
	}

	/**
	 * Looks up classEndName, falls back to the "" entry, and returns null when neither is present.
	 */
	private String getPath() {
		String path = "";
		if(classEndName.isEmpty()){
			path =  MAP_XPATH.get("");
		}else{
			path = MAP_XPATH.get(classEndName);
			if(path==null)path =  MAP_XPATH.get("");
		}
		return path;
	}
	/**
	 * The model is loaded on first request into the per-version cache of this instance's
	 * classEndName, which is created on demand. A failed load is stored as null and tried again on
	 * the next call.
	 */
	public Model getModel(String sceneId){
		
		ParseUtilCommon.reset("getCRFModel");
		try{
			Map<String,Model> modelByVersion = getModelByVersion(classEndName);
			if(modelByVersion==null){
				if(BOOL_WEAK)
					modelByVersion = new WeakHashMap<String,Model>();
				else
					modelByVersion = new HashMap<String,Model>();
				MAP_MODELS.put(classEndName, modelByVersion);
			}
			Model model = modelByVersion.get(sceneId);
			if(null==model){
				model = loadModel(sceneId);
				modelByVersion.put(sceneId, model);
			}
			return model;
		}finally{
			ParseUtilCommon.tick("getCRFModel");
		}
	}
	private Map<String, Model> getModelByVersion(String version) {
		return MAP_MODELS.get(version);
	}
	/**
	 * Returns null when the file is absent.
	 */
	private Model loadModel(String sceneId) {
		ParseUtilCommon.reset("loadCRFModel");
		Model model = null;
		try{
			File file = getModelFile(sceneId);			
			if (null != file && file.exists()) {
				model = loadFromFile(file);
			}		
		}finally{
			ParseUtilCommon.tick("loadCRFModel");
		}
		
		return model;
	}
	/**
	 * The lock on kryo allows one read at a time and guards the shared Kryo instances and format
	 * state used by the fallbacks. A missing file gives null. A KryoException tries V2, then V1,
	 * then the old format, in that order.
	 */
	public static <T> T loadFromFile(File file) {
		FileInputStream stream = null;
		Input input = null;
		Object o = null;
		synchronized(kryo){
			if(!initNew){
				if(TrieModel.XC==null){
					TrieModel.XC = new DXSimpleChanger();
				}
				initNew = true;
			}
			try {
				stream = new FileInputStream(file);
				input = new Input(stream,2048);
				o = kryo.readClassAndObject(input);
			} catch (FileNotFoundException e) {
			}catch(KryoException le){
				//当前格式读取失败时依次尝试旧格式
				o = readDataV2(file, stream, input);
				if(o==null)
					o = readDataV1(file, stream, input);
				if(o==null)
					o = readDataOld(file, stream, input);
			}finally{		
				IO.close(new Closeable[]{stream, input});
			}
		}		
		return (T) o;
	}
	
	/**
	 * Closes the stream it is given and reopens the file, so reading starts again from the
	 * beginning. Only the V2 marker is in context here.
	 */
	private static <T> T readDataV2(File file, InputStream stream, Input input) {
		InputStream is = stream;
		Input input1 = input;
		try{
			if(v2Kryo==null){
				v2Kryo = new Kryo();
				v2Kryo.setReferences(false);
				v2Kryo.getContext().put("MODEL.V2", "MODEL.V2");
				v2Kryo.setClassLoader(MapTailLOUDSTrie.class.getClassLoader());
				v2Kryo.register(CRFTrieModel.class);
				v2Kryo.register(FeatureFunction.class);
				v2Kryo.register(FeatureTemplate.class);
			}
			IO.close(new Closeable[]{is, input1});
			is = new FileInputStream(file);
			input1 = new Input(is,2048);
			return (T) v2Kryo.readClassAndObject(input1);
		}catch(Exception e){
		}finally{
			IO.close(new Closeable[]{is, input1});
		}
		return null;
	}
	/**
	 * No context markers are set. formatKryo is kept across calls while the format stays "V1".
	 */
	private static <T> T readDataV1(File file, InputStream stream, Input input) {
		InputStream is = stream;
		Input input1 = input;
		try{
			if(!"V1".equals(kryoFormat)){
				formatKryo = new Kryo();
				formatKryo.setReferences(false);
				formatKryo.setClassLoader(MapTailLOUDSTrie.class.getClassLoader());
				formatKryo.register(CRFTrieModel.class);
				formatKryo.register(FeatureFunction.class);
				formatKryo.register(FeatureTemplate.class);
				kryoFormat = "V1";
			}
			IO.close(new Closeable[]{is, input1});
			is = new FileInputStream(file);
			input1 = new Input(is,2048);
			return (T) formatKryo.readClassAndObject(input1);
		}catch(Exception e){
			kryoFormat = null;
		}finally{
			IO.close(new Closeable[]{is, input1});
		}
		return null;
	}
	/**
	 * Registers CRFModel instead of CRFTrieModel and sets no class loader. Model.XC is installed
	 * once.
	 */
	private static <T> T readDataOld(File file, InputStream stream, Input input) {
		InputStream is = stream;
		Input input1 = input;
		try{
			if(!"old".equals(kryoFormat)){
				formatKryo = new Kryo();
				formatKryo.setReferences(false);
				formatKryo.register(CRFModel.class);
				formatKryo.register(FeatureFunction.class);
				formatKryo.register(FeatureTemplate.class);
				if(!initOld){
					if(Model.XC==null){
						Model.XC = new DXChanger();
					}
					initOld = true;
				}
				kryoFormat = "old";
			}
			IO.close(new Closeable[]{is, input1});
			is = new FileInputStream(file);
			input1 = new Input(is,2048);
			return (T) formatKryo.readClassAndObject(input1);
		}catch(Exception e){
			kryoFormat = null;
		}finally{
			IO.close(new Closeable[]{is, input1});
		}
		return null;
	}
	/**
	 * Scene "04a02" maps to ner_04a02.obj under the version directory. With a null parent,
	 * java.io.File uses the name alone, relative to the working directory.
	 */
	private File getModelFile(String sceneId) {
		return new File(getPath(), "ner_" + sceneId + ".obj");
	}
	/**
	 * "smsdic" drops the dictionary and the tokenizer, so the next parser builds them again,
	 * "CRFData" drops the scanner data, null or "CLEAN_CACHE" clears every version, and
	 * "VER_CACHE_CLEAN:v" clears version v. Anything else removes that model id from every
	 * version's cache.
	 */
	public static void clean(String sid){
		if("smsdic".equals(sid)){
			if(SMS_DIC_PATH!=null){
				DictionaryTools.removeCoreDic(SMS_DIC_PATH+"smsdic.txt", SMS_DIC_PATH + "smsdic.ngram.txt", SMS_DIC_PATH + "CoreNatureDictionary.tr.txt");
				Line2WordsTable.init(null);
				SMS_DIC_PATH = null;
				PRE_VER = null;
			}
		}
		else if("CRFData".equals(sid)){
			modelscanner = null;
			sidModels = null;
		}
		else if(sid==null||sid.equals("CLEAN_CACHE")){
			MAP_XPATH.clear();
			MAP_MODELS.clear();
		}else if(sid.startsWith("VER_CACHE_CLEAN:")){
			String version = sid.split(":")[1];
			cleanVersion(version);
		}else{
			Iterator<Map<String,Model>> it = MAP_MODELS.values().iterator();
			while(it.hasNext()){
				Map<String,Model> m = it.next();
				// Only the first five characters of the argument are used as the key, so it needs
				// at least five.
				m.remove(sid.substring(0,5));
			}
		}
	}
	/**
	 * Removes one version's path and model cache. The shared tokenizer is left as it is.
	 */
	private static void cleanVersion(String version) {
		MAP_XPATH.remove(version);
		MAP_MODELS.remove(version);
	}
}
