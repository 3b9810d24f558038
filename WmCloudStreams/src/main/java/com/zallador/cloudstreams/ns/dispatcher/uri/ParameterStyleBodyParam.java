/*
 * Builds form-encoded body pairs with the inherited query-string logic over an empty base path,
 * joining pairs with '&' and never adding '?'.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import com.wm.data.IData;

public class ParameterStyleBodyParam extends ParameterStyleAbstractQueryString{

    /** Constructor of this class */
    public ParameterStyleBodyParam(IData finalIData) {
        super(finalIData ,"");
    }

    @Override
    public void appendQueryChar(StringBuilder query) {
        if (query.equals("") || query.length() == 0) {
        }
        else {
    		query.append('&');	
        }
    }
    
}
