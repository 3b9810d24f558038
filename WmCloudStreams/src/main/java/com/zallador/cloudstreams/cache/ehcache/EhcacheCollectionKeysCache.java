package com.zallador.cloudstreams.cache.ehcache;

import com.zallador.cloudstreams.cache.CollectionKeysCache;
import com.zallador.cloudstreams.deployment.collectionkeys.CollectionKeys;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ehcache.EhcacheCacheImplementationBase;
import com.zallador.pg.pgmen.cache.ehcache.KeyedOperation;
import com.zallador.pg.pgmen.util.JAXBContextHelper;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.TerracottaCacheEventReplication;

import org.w3c.dom.Document;

/**
 * Stores each CollectionKeys as a JAXB-marshalled DOM Document keyed by service name. Reads
 * unmarshal a new object, so changes to a returned object reach the cache only through
 * saveCollectionKeys.
 */
public class EhcacheCollectionKeysCache extends EhcacheCacheImplementationBase implements CollectionKeysCache {
	/** Utility used to create the marshaller and unmarshaller for this class of cache */
	static protected JAXBContextHelper JAXB_HELPER = new JAXBContextHelper( CollectionKeys.class );
	
	
	/**
	 * Constructor for this class.
	 * @param cacheManager cacheManager associated with this cache class
	 */
	public EhcacheCollectionKeysCache(final CacheManager cacheManager) {
		super(cacheManager, CACHE_NAME);
	}	
	
	@Override
	public CollectionKeys getKeys(final String inSvcName) {
        // One-element array so the anonymous operation can hand back its result; a captured local
        // variable must be effectively final.
        final CollectionKeys[] keys = { null };
        if (CollectionUtils.neitherNullNorEmpty(inSvcName)) {
            this.executeWithReadLock(new KeyedOperation<String>(inSvcName) {
                @Override
                public void run() {
                    keys[0] = EhcacheCollectionKeysCache.this.doGet(inSvcName);
                }
            });
        }
        
        return keys[0];
	}
	
	/**
	 * Retrieves the specified object; should <b>only</b> be called from within
	 * <code>getKeys</code>.
	 * 
	 * @param inSvcName The key for the collection keys
	 * @return The CollectionKeys object found in the cache under that key, or null if none
	 */
	protected CollectionKeys doGet(final String inSvcName) {
        CollectionKeys keys = null;
        Element element = this.getCache().get(inSvcName);
        if (element != null) {
            Serializable value = element.getValue();
            // A cached value that is not a Document counts as absent and yields null.
            if (value instanceof Document) {
                Document doc = (Document) value;
                keys = docToKeys(doc);
            }
        }        
        return keys;
	}	

	@Override
	public void saveCollectionKeys(final CollectionKeys inKeys) {
		if (inKeys != null) {
			// Locked on the service name, the same key putInCache stores under.
			this.executeWithWriteLock(new KeyedOperation<String>(inKeys.getServiceName()) {
				@Override
				public void run() {
					EhcacheCollectionKeysCache.this.putInCache(inKeys);
				}
			});			
		}
	}


	@Override
	@SuppressWarnings("unchecked")
	public Collection<String> listServiceNames() {
		// A set, so duplicate keys collapse and order is lost. The result is empty rather than
		// null when the cache holds nothing.
		Collection<String> names = new HashSet<String>();
		// Ehcache returns a raw List, hence the unchecked suppression. toString keeps keys that
		// are not Strings usable.
		List<String> keys = this.getCache().getKeys();
		if (keys != null && !keys.isEmpty()) {
			for (Object key : keys) {
				names.add(key.toString());
			}
		}
		return names;
	}
	
	
	@Override
	public void removeCollectionKeys(CollectionKeys keys) {
		if (keys != null) {
			// Delegates to the name-based overload, so the same lock and empty-name check apply.
			this.removeCollectionKeys(keys.getServiceName());
		}
	}
	
	
	@Override
	public void removeCollectionKeys(final String inSvcName) {
		// Null or empty names are ignored without error.
		if (CollectionUtils.neitherNullNorEmpty(inSvcName)) {
			this.executeWithWriteLock(new KeyedOperation<String>(inSvcName) {
				@Override
				public void run() {
					EhcacheCollectionKeysCache.this.doRemove(inSvcName);
				}
			});
		}
	}
	
	
	private void doRemove(String serviceName) {
		this.getCache().remove(serviceName);
	}
	
	// ----------------------- Implemented as non-API methods
	/**
	 * This returns the <code>CollectionKeys</code> object corresponding to <code>inSvcName</code>,
	 * if it can be found in the cache.
	 * 
	 * @param inSvcName Name of service whose <code>CollectionKeys</code> needs to be retrieved
	 * @return The <code>CollectionKeys</code> object, or null if parameter is bogus or it is not found
	 */
	protected CollectionKeys getObjectFor(final String inSvcName) {
		// Same result as getKeys, which repeats this check.
		return (CollectionUtils.neitherNullNorEmpty(inSvcName)) ? this.getKeys(inSvcName) : null;
	}
	
	/**
	 * This method, used solely by <code>saveCollectionKeys</code>, marshals the fields of the 
	 * <code>CollectionKeys</code> object into a <code>Document</code> object and caches
	 * it under its service name.
	 * 
	 * @param inKeys CollectionKeys object to be cached
	 */
	protected void putInCache(CollectionKeys inKeys) {
		Document document = keysToDoc(inKeys);
		// If no document was produced, nothing is stored and any older entry under this name
		// remains.
		if (document != null) {
			this.getCache().put(new Element(inKeys.getServiceName(), document));
		}
	}
	
	/**
	 * Not meant to be part of the API.  This method adds the Terracotta Listener needed to
	 * replicate cache content across the cluster.  It ensures that all cluster nodes contain 
	 * the same information.
	 * 
	 */
	void addReplicationListener() {
		this.addListener(new TerracottaCacheEventReplication());
	}

	// ----------------------------- JAXB Conversion methods
	
	/**
	 * Utility method that transforms given Collection Keys object into a Document object, using JAXB.
	 *
	 * @param inKeys CollectionKeys object to be converted
	 * @return DOM representation of inKeys, or null if no document could be created
	 */
	protected static Document keysToDoc(final CollectionKeys inKeys) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db;
		Document returnDoc = null;
		
		try {
			db = dbf.newDocumentBuilder();
			returnDoc = db.newDocument();
		} 
		catch (ParserConfigurationException pce) {
			ICloudStreamsLogger.coreLogger.error("0101.0057", pce.getMessage(), pce );
		}
		
		Marshaller marshaller = JAXB_HELPER.getMarshaller();
		if (marshaller != null) {
			try {
				marshaller.marshal(inKeys, returnDoc);
			} 
			catch (JAXBException e) {
					ICloudStreamsLogger.coreLogger.error("0101.0055", e.getMessage(), e );
					returnDoc = null;
			}
		}
		// Failures are logged, not thrown, so saveCollectionKeys gives the caller no sign of them.
		return returnDoc;
	}
	
	/**
	 * Utility method that transforms a DOM representation of the collection keys into the domain
	 * object of the same name, using JAXB.
	 *
	 * @param inDoc The DOM representation to be unmarshalled
	 * @return Collection keys built from inDoc, or null if the process fails
	 */
	protected static CollectionKeys docToKeys(Document inDoc) {
		CollectionKeys returnKeys = null;
		Unmarshaller unmarshaller = JAXB_HELPER.getUnmarshaller();
		
		if (unmarshaller != null) {
			try {
				// A root that does not map to CollectionKeys makes the cast throw inside the try;
				// it is logged and null is returned.
				returnKeys = (CollectionKeys) unmarshaller.unmarshal(inDoc);
			} 
			catch (Exception e) {
				ICloudStreamsLogger.coreLogger.error("0101.0056", e.getMessage(), e );
			}
		}
		return returnKeys;
	}
}
