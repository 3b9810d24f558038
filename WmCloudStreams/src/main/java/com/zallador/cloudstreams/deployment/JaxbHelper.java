/*
 * Holds one JAXB context built from the model's ObjectFactory. It hands out a cached unmarshaller,
 * a cached formatted marshaller and the object factory, each created on first request.
 */
package com.zallador.cloudstreams.deployment;

import com.zallador.cloudstreams.deployment.model.ObjectFactory;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public final class JaxbHelper implements ICloudStreamsLogger {

	JAXBContext jaxbCtx;
	Marshaller marshaller;
	Unmarshaller unmarshaller;
	ObjectFactory objFac;
	
	private static final JaxbHelper _instance = new JaxbHelper();
	
	/**
	 * A failed context creation is only logged, which leaves the context null for the getters.
	 */
	private JaxbHelper(){
		try {
			jaxbCtx = JAXBContext.newInstance(ObjectFactory.class);
		} catch (JAXBException e) {
			deployLogger.error("0102.0001", e);
		}
	}
	
	public static JaxbHelper get(){
		return _instance;
	}
	
	public ObjectFactory getObjectFactory() {
		if(objFac == null){
			objFac = new ObjectFactory();
		}
		return objFac;
	}
	
	public Unmarshaller getUnmarshaller() {
		// If creation fails, the error is logged, null is returned, and the next call tries again.
		if(unmarshaller == null){
			try{
				unmarshaller = jaxbCtx.createUnmarshaller();
			}catch (JAXBException e) {
				deployLogger.error("0102.0002", e);
			}
		}
		return unmarshaller;
	}
	
	public Marshaller getMarshaller(){
		if(marshaller == null){
			Map<String, Object> props = new HashMap<String, Object>();
			// The shared marshaller pretty-prints; callers needing other settings get a separate
			// instance from getNewMarshaller.
			props.put(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller = getNewMarshaller(props);
		}
		return marshaller;
	}
	/**
	 * Returns a fresh, uncached marshaller on each call. If a property is rejected, the error is
	 * logged and the marshaller is returned with the earlier properties set.
	 */
	public Marshaller getNewMarshaller(Map<String, Object> props){
		Marshaller marshaller = null;
		try {
			marshaller = jaxbCtx.createMarshaller();
			if(props != null && !props.isEmpty()){
				for(String key : props.keySet()){
					marshaller.setProperty(key, props.get(key));
				}
			}
		} catch (JAXBException e) {
			deployLogger.error("0102.0003", e);
		}
		return marshaller;
	}
}
