/*
 * Exercises XNerParser the way a router uses it, against the example model written into a fresh
 * temporary folder. The parser's state is static and outlives a single test, so setUp calls clean
 * for null, CRFData and smsdic, nulls both keyword maps and points MAP_XPATH at the folder again.
 * The tests then write extra models and CRFData.obj files there and check the entities, scores,
 * output strings, the model list, and that clean makes changed files be read again.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.xy.nlp.crf.CRFTrieModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What XNerParser does for the router that uses it, on the example's model.
 */
@SuppressWarnings("unchecked")
public class XNerParserTest {
	
	/**
	 * Entity offsets in this message: 1234 starts at 3, 500 at 16 and 3000 at 23.
	 */
	static final String MSG = "您尾号1234的卡12月5日消费500元，余额3000元";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dir;
	
	@Before
	public void setUp() throws Exception{
		XNerParser.clean(null);
		XNerParser.clean("CRFData");
		XNerParser.clean("smsdic");
		XNerParser.keywords = null;
		XNerParser.sidKeywords = null;
		dir = tmp.getRoot();
		// The dictionary files are copied from data/ under the working directory, so the tests
		// must run from the project root.
		for(String name:new String[]{"smsdic.txt", "CoreNatureDictionary.tr.txt"})
			Files.copy(new File("data", name).toPath(), new File(dir, name).toPath());
		writeModel("01a01", NerExample.FEATURES);
		// Sets the same empty MAP_XPATH key that NerExample sets, here pointing at the temporary
		// folder.
		XNerParser.MAP_XPATH.put("", dir.getPath());
	}
	
	void writeModel(String id, Object... features) throws Exception{
		// Model files are named ner_<id>.obj beside the dictionary files.
		NerExample.write(NerExample.model(features), new File(dir, "ner_"+id+".obj"));
	}
	
	/** A map from pairs of key and value. */
	static <V> Map<String,V> map(Object... kv){
		Map<String,V> map = new HashMap<String,V>();
		for(int i=0;i<kv.length;i+=2)
			map.put((String)kv[i], (V)kv[i+1]);
		return map;
	}
	
	/** Writes CRFData.obj from pairs of key and value, as the data tools write it. */
	void writeCRFData(Object... kv) throws Exception{
		Kryo kryo = new Kryo();
		// With references off, no back-references are written; registering ModelFile makes Kryo
		// write it by registration id rather than by class name.
		kryo.setReferences(false);
		kryo.register(ModelFile.class);
		Output output = new Output(new FileOutputStream(new File(dir, "CRFData.obj")));
		kryo.writeClassAndObject(output, map(kv));
		// close flushes the buffered bytes to the file.
		output.close();
	}
	
	static XNerParser parser(String sid, String... params){
		// The cast passes params as the varargs array itself, so its key and value pairs become
		// the map.
		return new XNerParser(sid, XNerParserTest.<String>map((Object[])params));
	}
	
	static Map<String,Object> parse(String sid, String... params){
		XRouterInterface router = parser(sid, params);
		// The cache is handed over before parse, in the order the router uses.
		router.setCache(new HashMap<String,String>());
		return router.parse(MSG);
	}
	
	static List<List<Object>> ners(Map<String,Object> rs){
		// Each entity is a list that begins with type, text, start and length.
		return (List<List<Object>>)((Map<String,Object>)rs.get("CRF_NERS")).get("NERS");
	}
	
	/** The entities as "type text", e.g. [CARD 1234, AMT 500]. */
	static String found(Map<String,Object> rs){
		List<String> found = new ArrayList<String>();
		for(List<Object> ner:ners(rs))
			found.add(ner.get(0)+" "+ner.get(1));
		return found.toString();
	}
	
	@Test
	public void constructorThrowsOnBadDictionaryPathThenRetryWorks(){
		// A missing dictionary folder makes the constructor throw IllegalStateException; the retry
		// with the right folder shows that the failure left nothing behind that blocks later
		// parsers.
		try{
			parser("01a01", "SMS_DIC_PATH", new File(dir, "none").getPath());
			fail();
		}catch(IllegalStateException e){}
		assertEquals("[CARD 1234, AMT 500, BAL 3000]", found(parse("01a01", "SMS_DIC_PATH", dir.getPath())));
	}
	
	@Test
	public void parseGivesEntitiesScoresAndAskedOutputs(){
		Map<String,Object> rs = parse("01a01", "CONF_FEATURE_CACHE", "true", "CONF_CRF_DEBUG", "true", "OUTPUT_TAG_SCORE", "true");
		assertEquals(MSG, ((Map<String,Object>)rs.get("CRF_NERS")).get("FORMATED_LINE"));
		List<List<Object>> ners = ners(rs);
		assertEquals(Arrays.<Object>asList("CARD", "1234", 3, 4), ners.get(0).subList(0, 4));
		assertEquals(Arrays.<Object>asList("AMT", "500", 16, 3), ners.get(1).subList(0, 4));
		assertEquals(Arrays.<Object>asList("BAL", "3000", 23, 4), ners.get(2).subList(0, 4));
		// Each entity row gets weight 1 from U0:m for every entity tag and 3 more from its keyword
		// feature, for example [0,4,1,1] after 尾号; with no transitions, its posterior is
		// e^4/(1+e^4+2e), about 0.894.
		double p = Math.exp(4)/(1+Math.exp(4)+2*Math.exp(1));
		assertArrayEquals(new double[]{p, p, p, 0}, new double[]{(Double)ners.get(0).get(4), (Double)ners.get(0).get(5), (Double)ners.get(0).get(6), (Double)ners.get(0).get(7)}, 1e-9);
		// Each entity is wrapped as tab, k`TYPE, tab, v`text, tab, and the text between entities
		// is kept as it is.
		assertEquals("您尾号\tk`CARD\tv`1234\t的卡12月5日消费\tk`AMT\tv`500\t元，余额\tk`BAL\tv`3000\t元", rs.get("FTS"));
		// A TBFTS row holds word, nature, the three keyword cells, tag and score.
		assertTrue((String)rs.get("TBFTS"), ((String)rs.get("TBFTS")).contains("\n1234\tm\t_\t_\t_\tS-CARD\t0.89"));
		String[][] tagScore = (String[][])rs.get("TAG_SCORE");
		// TAG_SCORE has one column per word; row 0 holds words, row 1 tags and row 2 scores, and
		// word 2 is 1234.
		assertEquals(Arrays.asList("1234", "S-CARD"), Arrays.asList(tagScore[0][2], tagScore[1][2]));
		assertEquals(p, Double.parseDouble(tagScore[2][2]), 1e-9);
		// An empty message, and a scene with no model file, both give null.
		assertNull(parser("01a01").parse(""));
		assertNull(parse("02b02"));
	}
	
	@Test
	public void modelsOfOneSceneMergeByWeightAndScore() throws Exception{
		// Model kw calls a number after the keyword 余额 an amount, more surely than 01a01 calls it a balance.
		writeModel("kw", "U2:m/余额", new double[]{0, 0, 5, 0});
		// Model kw fires only through U2 on 3000, a number whose left keyword is 余额: AMT gets
		// weight 5 there, against BAL's 4 in 01a01.
		Map<String,Object> keywords = map("balance", new HashSet<String>(Arrays.asList("余额")));
		Map<String,String[]> sidKeywords = map("kw", new String[]{"balance"});
		// kw's weight is set against 01a01's 100, at equal, lighter and heavier.
		for(int weight:new int[]{100, 50, 150}){
			List<ModelFile> models = new ArrayList<ModelFile>();
			models.add(new ModelFile("01a01", "01a01", null, 100, null));
			models.add(new ModelFile("kw", "01a01", null, weight, null));
			writeCRFData("ModelScanner", map("01a01", models), "KEYWORDS", keywords, "SID_KEYWORDS", sidKeywords);
			// Makes the rewritten CRFData.obj be read on the next parse.
			XNerParser.clean("CRFData");
			// With equal weights the higher score wins; a lighter model needs a score higher by
			// (100 - 50) x weight_threshold, and a heavier one wins unless its score is that much lower.
			assertEquals(weight>=100?"[CARD 1234, AMT 500, AMT 3000]":"[CARD 1234, AMT 500, BAL 3000]", found(parse("01a01")));
		}
	}
	
	@Test
	public void thresholdComesFromConfiguration(){
		// sigmin is static, so its value is saved here and restored in finally.
		double sigmin = XNerParser.sigmin;
		System.setProperty("xyner.sigmin", "0.95");
		// Setting CONF_INIT to false makes the configuration be read again, picking up
		// xyner.sigmin = 0.95; the example's scores of about 0.89 are below it, and parse gives
		// null.
		XNerParser.CONF_INIT = false;
		try{
			assertNull(parse("01a01"));
		}finally{
			System.clearProperty("xyner.sigmin");
			XNerParser.sigmin = sigmin;
			// Reset again so that the next test reads the configuration without the cleared
			// property.
			XNerParser.CONF_INIT = false;
		}
	}
	
	@Test
	public void ners2FTSMarksEntitiesAndJoinsTouchingOnesOfOneType(){
		List<List<Object>> ners = new ArrayList<List<Object>>();
		// Entity X at offset 1 with length 2 marks "bc" in "abcd".
		ners.add(Arrays.<Object>asList("X", null, 1, 2));
		assertEquals("a\tk`X\tv`bc\td", XNerParser.ners2FTS("abcd", ners));
		// A second X at offset 3 touches the first, so the two merge into "bcd" and the string
		// ends with the closing tab.
		ners.add(Arrays.<Object>asList("X", null, 3, 1));
		assertEquals("a\tk`X\tv`bcd\t", XNerParser.ners2FTS("abcd", ners));
	}
	
	@Test
	public void missingModelClearsTheListAndTheSceneModelIsUsed() throws Exception{
		writeModel("kw", "U1:尾号", new double[]{0, 3, 0, 0});
		// SID_MODELS maps a scene to model ids; "missing" has no model file.
		writeCRFData("SID_MODELS", map("01a01", new String[]{"kw", "missing"}));
		// One absent model drops the whole listed set, leaving only the scene's own model.
		List<ModelFile> models = parser("01a01").getModelList("01a01");
		assertEquals(1, models.size());
		assertEquals("01a01", models.get(0).getMid());
	}
	
	@Test
	public void loadFromFileReadsAModelAndGivesNullForAnUnreadableFile() throws Exception{
		CRFTrieModel model = XNerParser.loadFromFile(new File(dir, "ner_01a01.obj"));
		assertArrayEquals(new String[]{"O", "S-CARD", "S-AMT", "S-BAL"}, model.tags);
		File bad = new File(dir, "ner_bad.obj");
		FileWriter w = new FileWriter(bad);
		w.write("not a model");
		w.close();
		// An unreadable file gives null instead of an exception.
		assertNull(XNerParser.loadFromFile(bad));
	}
	
	@Test
	public void cleanSmsdicReadsTheDictionaryAgain() throws Exception{
		// The first parse loads the dictionary.
		parse("01a01");
		FileWriter w = new FileWriter(new File(dir, "smsdic.txt"), true);
		// Appends 的卡 as a noun with frequency 100.
		w.write("的卡\tn\t100\n");
		w.close();
		XNerParser.clean("smsdic");
		Map<String,Object> rs = parse("01a01", "OUTPUT_TAG_SCORE", "true");
		// After clean("smsdic"), 的卡 is one word, the fourth token, and the entities stay the same.
		assertEquals("的卡", ((String[][])rs.get("TAG_SCORE"))[0][3]);
		assertEquals("[CARD 1234, AMT 500, BAL 3000]", found(rs));
	}
	
	@Test
	public void cleanCRFDataReadsTheScannerDataAgain() throws Exception{
		writeModel("kw", "U1:尾号", new double[]{0, 3, 0, 0});
		writeCRFData("SID_MODELS", map("01a01", new String[]{"01a01", "kw"}));
		// Both listed models are loaded.
		assertEquals(2, parser("01a01").getModelList("01a01").size());
		writeCRFData("SID_MODELS", map("01a01", new String[]{"kw"}));
		// Without this clean, the earlier model list stays in use.
		XNerParser.clean("CRFData");
		assertEquals(1, parser("01a01").getModelList("01a01").size());
	}
	
	@Test
	public void cleanMakesAChangedModelBeReadAgain() throws Exception{
		// Each of the three clean keys (the scene id, the version key and CLEAN_CACHE) must make
		// the changed model file be read again.
		for(String key:new String[]{"01a01", "VER_CACHE_CLEAN:v2", "CLEAN_CACHE"}){
			XNerParser.clean(null);
			writeModel("01a01", NerExample.FEATURES);
			XNerParser.MAP_XPATH.put("", dir.getPath());
			// The v2 entry serves the classEndName parameter that the parses below pass.
			XNerParser.MAP_XPATH.put("v2", dir.getPath());
			assertEquals("[CARD 1234, AMT 500, BAL 3000]", found(parse("01a01", "classEndName", "v2")));
			// The first six entries keep three features and drop U1:余额, so BAL is no longer found.
			writeModel("01a01", Arrays.copyOf(NerExample.FEATURES, 6));
			XNerParser.clean(key);
			XNerParser.MAP_XPATH.put("", dir.getPath());
			assertEquals(key, "[CARD 1234, AMT 500]", found(parse("01a01", "classEndName", "v2")));
		}
	}
}
