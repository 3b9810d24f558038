package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import org.w3c.dom.Document;

/**
 * This class is used to publish changes in the registered aliases (consumers)
 * across the cluster.
 * <p>
 * This class implements the EntryListenerCallOut interface to add or delete an item
 * to/from the configuration as it is added or removed from the replicated 
 * consumer names cache.
 */
public class RegisteredConsumerNamesCacheListener 
                    implements EntryListenerCallOut {


    public RegisteredConsumerNamesCacheListener () {

    }
    
    

    public void elementDeleted (Object inKey, Object inOldValue) {
        
        // A null or non-Document old value yields null, and the delete is ignored apart from a
        // warning.
        RegisteredConsumerNames subject = extractNames (inOldValue);
        
        if (subject != null) {
            
            if (logger ().isDebugEnabled ()) {
                Object[] params = {subject.getServiceName()};
                logger ().debug( "0010.0328", params );
            }

            // Names are removed and stored only when some are still registered locally for that
            // service. A delete for a service with nothing registered leaves the configuration
            // alone.
            if (okToDelete (subject)) {
                RegisteredConsumerNamesManager.getInstance().removeRegisteredConsumerNames(subject);
                // Storing after each change keeps the persisted names in step with the replicated
                // cache.
                RegisteredConsumerNamesManager.getInstance().storeRegisteredNames();
            } else {
                if (logger ().isDebugEnabled ()) {
                    Object[] params = {"entryDeleted", inKey};
                    logger ().debug( "0010.0340", params );
                }
            }
            
        }

    }

    
    
    protected void addConsumerNames (Object inKey, Object inNewValue) {
        
        RegisteredConsumerNames subject = extractNames (inNewValue);

        if (subject != null) {

            if (logger ().isDebugEnabled ()) {
                Object[] params = {subject.getServiceName()};
                logger ().debug( "0010.0329", params );
            }

            // Inserts and updates share this path. Names are added and stored without checking for
            // an existing entry.
            RegisteredConsumerNamesManager.getInstance().addRegisteredConsumerNames(subject);
            RegisteredConsumerNamesManager.getInstance().storeRegisteredNames();
                        
        } else {
            
            if (logger ().isDebugEnabled ()) {
                Object[] params = {"entryInserted", inKey};
                logger ().debug( "0010.0340", params );
            }
            
        }

    }

    
    
    public void elementInserted (Object inKey, Object inNewValue) {
        addConsumerNames (inKey, inNewValue);
    }

    
    
    public void elementUpdated (Object inKey, Object inNewValue) {
        addConsumerNames (inKey, inNewValue);
    }

    
    
    /**
     * Check to see it is OK to remove the consumer names of the targeted
     * PG service, i.e. that names are still registered for it.
     * 
     * @return TRUE only if it seems OK to do the delete
     */
    boolean okToDelete (RegisteredConsumerNames inSubject) {
        // A null lookup result means nothing is registered, so there is nothing to delete.
        return (retrieveNames (inSubject.getServiceName ()) != null);
    }
    
    
    
    RegisteredConsumerNames retrieveNames (String inName) {
        return RegisteredConsumerNamesManager.getInstance().lookupRegisteredNames(inName);
    }

    

    private RegisteredConsumerNames extractNames (Object inObject) {
        RegisteredConsumerNames returnNames = null;

        // Only a DOM Document is converted. Null or any other type is logged and gives null.
        if (inObject instanceof Document namesDoc) {
            returnNames = RegisteredConsumerNamesCache.docToNames (namesDoc);
        } else if (inObject == null) {
            logger ().warn( "0010.0341" );
        } else {
            Object[] params = {inObject.getClass().getName(), inObject.toString()};
            logger ().warn( "0010.0342", params );
        }

        return returnNames;
    }
    
    
    
    WmJournalLogger logger() {
        return BaseClusterDeploymentHelper.LOG_RES.logger();
    }    


}
