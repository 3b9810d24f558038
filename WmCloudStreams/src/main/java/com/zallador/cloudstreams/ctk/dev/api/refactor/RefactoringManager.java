package com.zallador.cloudstreams.ctk.dev.api.refactor;

import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorRefactor;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderRefactor;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceRefactor;
import com.wm.data.IData;

/**
 * This manager will supply the implementaion of {@link RefactoringHandler} for giver input parameters.
 */
public class RefactoringManager {
    
    /**
     * Returns an instance of implementation of {@link RefactoringHandler} based on the given refactor component.
     * 
     * @param component
     *    A string represents the refactor component; currently it is PROVIDER, CONNECTOR and SERVICE
     * @param context
     *    Pass the input context of server in IData format, that requires to provide connection with IS as a
     *    client.
     * @param force
     *    Flag to specify whether the provider or connector to be refactored even if it is deployed or not.
     *    
     * @return 
     *      An instance of implementation of {@link RefactoringHandler}
     *      
     * @throws {@link RefactorException}
     */
    public static RefactoringHandler getRefactoringHandler(String component, IData context, boolean force) throws RefactorException {
        // valueOf needs the exact constant name and is case-sensitive. A null component throws
        // NullPointerException.
        RefactorType refType = RefactorType.valueOf(component); // may throw IllegalArgumentException if not matched.
        switch (refType) {
            case PROVIDER:
                return new ProviderRefactor(context, force);
            case CONNECTOR:
                return new ConnectorRefactor(context, force);
            case SERVICE:
                return new ServiceRefactor(context, force);
            default:
                break;
        }
        // Reached only for a RefactorType constant other than the three above, so callers may
        // receive null.
        return null;
    }
}
