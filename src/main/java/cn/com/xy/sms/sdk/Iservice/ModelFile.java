/*
 * Holds one model entry of a scene as read from CRFData.obj. The private no-argument constructor
 * gives Kryo a way to build instances. model is transient, so Kryo's field serializer skips it,
 * and it is filled in after loading through setModel.
 */
package cn.com.xy.sms.sdk.Iservice;

import com.xy.nlp.model.Model;

import java.util.Map;

/**
 * One model of a scene, as listed in CRFData.obj: its id, its weight when spans of several models
 * overlap, and the model once loaded (not serialized).
 */
public class ModelFile {
	
	String mid;
	String sceneId;
	transient Model model;
	int weight;
	Map<String,Object> extend;
	
	private ModelFile(){}
	
	public ModelFile(String mid, String sceneId, Model model, int weight, Map<String,Object> extend){
		this.mid = mid;
		this.sceneId = sceneId;
		this.model = model;
		this.weight = weight;
		this.extend = extend;
	}
	
	public String getMid(){
		return mid;
	}
	
	public Model getModel(){
		return model;
	}
	
	public void setModel(Model model){
		this.model = model;
	}
	
	public int getWeight(){
		return weight;
	}
}
