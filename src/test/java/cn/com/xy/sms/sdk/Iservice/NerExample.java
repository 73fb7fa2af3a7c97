/*
 * Builds a toy CRF model by hand, saves it with the parser's Kryo as data/ner_01a01.obj, points
 * the empty key of XNerParser.MAP_XPATH at data, and prints the parse result for args[0] under
 * scene 01a01. The tests reuse FEATURES, model and write to build their own models in a temporary
 * folder. The data folder must already exist, because FileOutputStream does not create folders.
 */
package cn.com.xy.sms.sdk.Iservice;

import com.esotericsoftware.kryo.io.Output;
import com.xy.louds.louds.MapTailLOUDSTrie;
import com.xy.nlp.crf.CRFTrieModel;
import com.xy.nlp.model.FeatureFunction;
import com.xy.nlp.model.FeatureTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a small model for scene 01a01 into data/, then prints what the parser finds in the
 * message given as the first argument.
 */
public class NerExample {
	
	/** Feature weights for tags O, S-CARD, S-AMT, S-BAL: a number after 尾号 is a card, and so on. */
	static final Object[] FEATURES = {
		"U0:m", new double[]{0, 1, 1, 1},
		"U1:尾号", new double[]{0, 3, 0, 0},
		"U1:消费", new double[]{0, 0, 3, 0},
		"U1:余额", new double[]{0, 0, 0, 3},
	};
	
	/**
	 * A model with tags O, S-CARD, S-AMT, S-BAL, templates on the nature (U0), the previous word
	 * (U1) and the nature with the nearest keyword before (U2), and features given as pairs of
	 * feature string and weights.
	 */
	static CRFTrieModel model(Object... features){
		CRFTrieModel model = new CRFTrieModel();
		// The order of the tags sets the index of each weight in FEATURES; for example, index 1 is
		// S-CARD.
		model.tags = new String[]{"O", "S-CARD", "S-AMT", "S-BAL"};
		// %x[r,c] takes column c of row i+r. With Line2WordsTable rows, column 1 is the nature and
		// column 3 the left keyword, so U1 at the row for 1234, which follows 尾号, gives U1:尾号.
		String[] templates = {"U0:%x[0,1]", "U1:%x[-1,0]", "U2:%x[0,1]/%x[0,3]"};
		model.templates = new FeatureTemplate[templates.length];
		for(int i=0;i<templates.length;i++){
			model.templates[i] = new FeatureTemplate();
			model.templates[i].template = templates[i];
		}
		model.features = new MapTailLOUDSTrie<FeatureFunction>();
		// features alternates a feature string with its weights; an odd-length array throws at
		// features[i+1]. No transition matrix is set.
		for(int i=0;i<features.length;i+=2){
			FeatureFunction f = new FeatureFunction();
			f.w = (double[])features[i+1];
			model.features.put((String)features[i], f);
		}
		return model;
	}
	
	/**
	 * Writes the model as the parser reads it, with XNerParser's own Kryo.
	 */
	static void write(CRFTrieModel model, File file) throws Exception{
		Output output = new Output(new FileOutputStream(file));
		try{
			XNerParser.kryo.writeClassAndObject(output, model);
		}finally{
			// Closing the Output in finally flushes its buffer; without the close, the file could
			// be left incomplete.
			output.close();
		}
	}
	
	public static void main(String[] args) throws Exception{
		write(model(FEATURES), new File("data", "ner_01a01.obj"));
		XNerParser.MAP_XPATH.put("", "data");
		Map<String,String> params = new HashMap<String,String>();
		params.put("CONF_FEATURE_CACHE", "true");
		// Throws ArrayIndexOutOfBoundsException when no message argument is given.
		System.out.println(new XNerParser("01a01", params).parse(args[0]));
	}
}
