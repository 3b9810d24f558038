package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import org.w3c.dom.Document;

/**
 * The class responsible for making sure that the disk contents of the 
 * component are maintained when Consumer contents change in the consumer
 * applications cache.
 */
public class ConsumerApplicationsCacheListener implements EntryListenerCallOut
{
	/**
	 * When an object is deleted from the consumer applications cache, then
	 * if we have stored the entry on disk, we should remove it.
	 * @param inKey - String.
	 * @param inOldValue - If the object stored in the cache is a Document object
	 * then it will be converted into a Consumer object and removed from disk.
	 * If the object stored in the cache is any other type then it will be
	 * logged and otherwise ignored.
	 */
	@Override
	public void elementDeleted(Object inKey, Object inOldValue)
	{
		// A null or non-Document old value is logged by extractConsumer, and nothing is removed.
		Consumer subject = extractConsumer(inOldValue);
		if (subject != null)
		{
			if (logger().isDebugEnabled())
			{
				Object[] params = { subject.getName() };
				logger().debug("0010.0154", params);
			}
			// Removal and the store happen only when the manager still holds a consumer with that
			// name, so deleting an entry that was never stored locally does not write to disk.
			if (okToDelete(subject))
			{
				ConsumerManager.getInstance().removeConsumer(subject);
				ConsumerManager.getInstance().storeConsumers();
			}
			else if (logger().isDebugEnabled())
			{
				Object[] params = { "Deleted", subject.getName() };
				logger().debug("0010.0323", params);
			}
		}
	}

	
	/**
	 * Ensure that when CA Cache entries are added or updated, they make it
	 * from cache into disk storage.
	 * @param inKey - a <code>String</code>
	 * @param inNewValue - a <code>Document</code>
	 */	
	protected void addConsumer(Object inKey, Object inNewValue)
	{
		Consumer consumer = extractConsumer(inNewValue);
		if (consumer != null)
		{
			if (logger().isDebugEnabled())
			{
				Object[] params = { consumer.getName() };
				logger().debug("0010.0155", params);
			}
			// Inserts and updates are handled the same way: the consumer is added to the manager,
			// and then storeConsumers runs.
			ConsumerManager.getInstance().addConsumer(consumer);
			ConsumerManager.getInstance().storeConsumers();
		}
		else if (logger().isDebugEnabled())
		{
			// This branch is also taken for updates, even though the logged event name says
			// entryInserted.
			Object[] params = { "entryInserted", inKey };
			logger().debug("0010.0323", params);
		}
		
	}
	
	/**
	 * When an object is inserted into the consumer applications cache, then
	 * it is added to disk.
	 * @param inKey - String.
	 * @param inNewValue - If the object stored in the cache is a Document object
	 * then it will be converted into a Consumer object and added to disk.  If
	 * the object stored in the cache is any other type then it will be logged 
	 * and otherwise ignored.
	 */
	@Override
	public void elementInserted(Object inKey, Object inNewValue)
	{
		addConsumer(inKey, inNewValue);
	}

	/**
	 * When an object is updated in the consumer applications cache, then
	 * it is added to disk.
	 * @param inKey - String.
	 * @param inNewValue - If the object stored in the cache is a Document object
	 * then it will be converted into a Consumer object and added to disk.  If
	 * the object stored in the cache is any other type then it will be logged
	 * and otherwise ignored.
	 */
	@Override
	public void elementUpdated(Object inKey, Object inNewValue)
	{
		addConsumer(inKey, inNewValue);
	}
	
	/**
	 * Utility method to extract the object from the document.
	 * @param inObject - a <code>Document</code> object containing a consumer
	 * definition. 
	 * @return a <code>Consumer</code> object if the document is valid or null
	 * if the <code>Document</code> was not valid.
	 */
	private Consumer extractConsumer(Object inObject)
	{
		Consumer returnConsumer = null;
		
		// A null value fails instanceof and reaches the null branch, which logs a warning.
		if (inObject instanceof Document)
		{
			Document consumerDoc = (Document)inObject;
			// An invalid document can yield null here, which callers treat the same as a value of
			// the wrong type.
			returnConsumer = ConsumerApplicationsCache.docToConsumer(consumerDoc);
		}
		else if (inObject == null)
		{
			logger().warn("0010.0150");
		}
		else
		{
			Object[] params = { inObject.getClass().getName(), inObject.toString() };
			logger().warn("0010.0151", params);
		}
		
		return returnConsumer;
	}
		
	/**
	 * Check to see whether or not the an entry can be deleted in the 
	 * consumer definition manager.  If it exists, then sure its okay.
	 * @param inSubject - a <code>Consumer</code> object representing the
	 * summary information of the object to delete.  The name within this
	 * object can be used to do the work since the rest of the contents
	 * isn't otherwise used.
	 * @return a <code>boolean</code> indicating whether or not it is safe
	 * to delete the consumer name specified by the <code>Consumer</code>.
	 * <ul>
	 * <li>true - the consumer object can safely be removed.</li>
	 * <li>false - the consumer object was not found and should not be 
	 * deleted.</li>
	 * </ul>
	 */
	boolean okToDelete(Consumer inSubject)
	{
		// The name is the value that we're searching for so if it exists then 
		// the retrieval will match.
		return (retrieveConsumer(inSubject.getName()) != null);
	}
	
	/**
	 * Given a consumer name, search the repository and get the consumer object
	 * if it exists.
	 * @param inName  - a <code>String</code> representing a consumer name.
	 * @return a <code>Consumer</code> object if one exists.
	 */
	Consumer retrieveConsumer(String inName)
	{
		// The lookup uses the name only; the other contents of the deleted Consumer play no part
		// in the decision.
		return ConsumerManager.getInstance().getConsumer(inName);
	}

	/**
	 * Small package level convenience method.
	 * @return a <code>WmJournalLogger</code>.
	 */
	WmJournalLogger logger()
	{
		// Uses the same log resource as the startup helper.
		return BaseClusterDeploymentHelper.LOG_RES.logger();
	}
}
