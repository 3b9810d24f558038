package com.zallador.pg.ctxvar;

import com.zallador.mediator.api.ApiConstants;
import com.zallador.mediator.api.MediatorFacade;
import com.zallador.pg.logging.PGLoggingResources;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;

/**
 * Responsible for the context variable functions including mapping, creating,
 * retrieving and setting {@link ContextVariable}s.
 */
public final class ContextVariableManager implements ApiConstants {

    static final String VAR_REFERENCE = "$";

    private static ContextVariableManager me = null;
    static final String CTX_MAP_KEY = "mediator.ctxMap";

    static final String CUSTOM_VAR_RESOURCE_ID = "0050.0264";

    static final char START_KEYNAME_IDENTIFIER = '[';
    static final char STOP_KEYNAME_IDENTIFIER = ']';

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            ContextVariableManager.class, PGLoggingResources.LoggingFacility.CORE);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    // The key here is the namespace prefix and the value is the namespace URI.
    private Map<String, String> nsMap = null;
    /**
     * Service-wide variables, keyed as built in getCtxMap(String).
     */
    private Map<String, Map<QName, ContextVariable>> ctxVarServiceMap = null;
    private MediatorContextVariableAdapter coreAdapter = null;

    /**
     * Creates an empty context variable manager.
     */
    private ContextVariableManager() {
        // The empty prefix maps to the empty namespace. "mx" is the only prefix known before any
        // custom variable is declared.
        nsMap = new ConcurrentHashMap<String, String>();
        nsMap.put("", "");
        nsMap.put("mx", "http://mediator.zallador.com/custom");
        ctxVarServiceMap = new HashMap<String, Map<QName, ContextVariable>>();
        coreAdapter = new MediatorContextVariableAdapter();
    }

    /**
     * Returns the singleton.
     * <p>
     * 
     * @return my singleton
     */
    public static synchronized ContextVariableManager inst() {
        // inst is synchronized, so concurrent first calls create only one instance.
        if (me == null) {
            me = new ContextVariableManager();
        }
        return me;
    }

    private void shutdown() {
        Collection<Map<QName, ContextVariable>> vars = ctxVarServiceMap.values();
        for(Map<QName, ContextVariable> m: vars) {
            m.clear();
        }
        ctxVarServiceMap.clear();
        coreAdapter = null;
        me = null;
    }
    
    
    /**
     * Creates a custom {@link ContextVariable} in the {@link MessageContext}.
     * <p>
     * 
     * @param msgCtx
     *            the <code>MessageContext</code>
     * @param varName
     *            the variable name
     * @param schemaType
     *            the variable schema type
     * @param isReadonly
     *            the readonly flag
     * @param value
     *            the variable value
     * @return the created {@link ContextVariable}
     * @throws ContextVariableException
     *             if incorrectly declared
     */
    public ContextVariable createCustomContextVariable(
            MessageContext msgCtx, QName varName, String schemaType,
            boolean isReadonly, Serializable value)
            throws ContextVariableException {
        
        // A service is required here, although its name is not used once msgCtx is passed on. The
        // variable lands in the message map.
        AxisService as = msgCtx.getAxisService();
        if (as == null) {
            LOG_RES.logger().error("0050.0311", new Object[] { varName });
            throw new ContextVariableException(getClass(), "0050.0311", varName);
        }
        return createCustomContextVariable(as.getName(), msgCtx, 
                       varName, schemaType, isReadonly, value);
    }

    public ContextVariable createCustomContextVariable(String serviceName,
            QName varName, String schemaType, 
            boolean isReadonly, Serializable value)
            throws ContextVariableException {
    
        // Passing no message context sends the variable to the service-wide map.
        return createCustomContextVariable(serviceName, null,
                       varName, schemaType, isReadonly, value);
    }
    
    
    private ContextVariable createCustomContextVariable(String serviceName,
            MessageContext msgCtx,
            QName varName, String schemaType,
            boolean isReadonly, Serializable value)
            throws ContextVariableException
    {
        ContextVariable ctxVar = null;
        ScopeType scope = null;
        
        Map<QName, ContextVariable> ctxMap = null;

        try {
            validateVarNameDecl(varName, true);

            // A message context takes precedence: the variable goes into that message's map even
            // when a service name is also given. The service-wide map is used only when msgCtx is
            // null.
            if(msgCtx != null) {
                ctxMap = getCtxMap(msgCtx);
            } else {
                if(serviceName == null) {
                    LOG_RES.logger().error("0050.0310",
                            new Object[] { varName }
                    );
                    throw new ContextVariableException(getClass(), "0050.0310", 
                            varName);
                }
                ctxMap = getCtxMap(serviceName);
            }

            // check if it already exists
            ctxVar = ctxMap.get(varName);
            // Duplicates are rejected rather than replaced, and the existing variable stays as it
            // was.
            if (ctxVar != null) {
                LOG_RES.logger().error("0050.0300", new Object[] { varName });
                throw new ContextVariableException(getClass(), "0050.0300",
                        varName);
            }

            // Scope is recorded as SESSION whichever map receives the variable.
            ctxVar = new ContextVariable(varName, schemaType, isReadonly, 
                                            ScopeType.SESSION, value);
            ctxMap.put(varName, ctxVar);
        }
        catch (ContextVariableException ce) {
            // Rethrown as is, so the catch below wraps only other failures under 0050.0312.
            throw ce;
        } catch (Exception e) {
            LOG_RES.logger().error(
                    "0050.0312", new Object[] {
                            varName, e.getMessage() }, e);
            throw new ContextVariableException(getClass(), "0050.0312",
                    new Object[] {
                            varName, e.getMessage() }, e);
        }
        return ctxVar;
    }

    /**
     * Removes the {@link ContextVariable} with the given name from the given
     * {@link MessageContext}
     * <p>
     * 
     * @param msgCtx
     *            the <code>MessageContext</code>
     * @param varName
     *            the variable name to remove
     * @return the removed {@link ContextVariable} or null
     * @throws ContextVariableException
     *             if {@link QName} was incorectly constructed
     */
    public ContextVariable removeCustomContextVariable(
            MessageContext msgCtx, QName varName)
            throws ContextVariableException {
        ContextVariable ctxVar = null;
        try {
            validateVarNameDecl(varName, true);    // DO NOT ALLOW CORE TO BE DELETED

            // Only the message map is searched, so service-wide variables are unaffected. A
            // missing name is traced and null is returned.
            Map<QName, ContextVariable> ctxMap = getCtxMap(msgCtx);
            ctxVar = ctxMap.remove(varName);
            if (ctxVar == null) {
                LOG_RES.logger()
                        .trace("0050.0301", new Object[] { varName });
            }

        }
        catch (ContextVariableException ce) {
            throw ce;
        } catch (Exception e) {
            LOG_RES.logger().error(
                    "0050.0313", new Object[] {
                            varName, e.getMessage() }, e);
            throw new ContextVariableException(getClass(), "0050.0313",
                    new Object[] {
                            varName, e.getMessage() }, e);
        }
        return ctxVar;
    }


    /**
     * Empties this service's bucket, but the bucket itself stays registered. An unknown service
     * gets a new empty bucket, and a null name fails with 0050.0318.
     */
    public void removeCustomContextVariables(String serviceName)
            throws ContextVariableException {

        try {
            // get the context map bucket associated with the serviceName
            Map<QName, ContextVariable> ctxMap = getCtxMap(serviceName);
            Iterator<ContextVariable> ctxVarIt = ctxMap.values().iterator();
            while(ctxVarIt.hasNext()) {
                ctxVarIt.next();
                ctxVarIt.remove();
            }
        }
        catch (ContextVariableException ce) {
            throw ce;
        } catch (Exception e) {
            LOG_RES.logger().error(
                    "0050.0313", new Object[] {
                            serviceName, e.getMessage() }, e);
            throw new ContextVariableException(getClass(), "0050.0313",
                    new Object[] {
                            serviceName, e.getMessage() }, e);
        }
    }


    /**
     * Creates, if necessary, the canned {@link ContextVariable}s
     * of {@link MediatorContextVariableType} in the given {@link MessageContext}.
     * <p>
     * 
     * @param msgCtx
     *            the <code>MessageContext</code>
     * @throws ContextVariableException
     *             if context variable cannot be set
     */
    public void createMediatorContextVariable(MessageContext msgCtx)
            throws ContextVariableException {
        try {
            // Builds the message map with the canned variables only if the message has none. An
            // existing map is left untouched.
            getCtxMap(msgCtx);
        } catch(AxisFault af) {
            LOG_RES.logger().error("0050.0326", new Object[] { msgCtx, af.getMessage() }, af);
            throw new ContextVariableException(getClass(), "0050.0326",
                    new Object[] { msgCtx, af.getMessage() },
                    af);
        }
    }

    /*
     * creates the canned context variables of type
     * MediatorContextVariableType that are missing from the map.
     */
    private void createMediatorContextVariable(MessageContext msgCtx, 
                   Map<QName, ContextVariable> ctxMap)
            throws ContextVariableException {

        try {
            MediatorContextVariableType[] cannedVariables = MediatorContextVariableType.values();
            ContextVariable ctxVar = null;

            for (MediatorContextVariableType ctxVarType : cannedVariables) {

                // we have a list of variables that we need to create.
                QName varNameQ = ctxVarType.toQName();
                // Canned names are checked as non-custom, so one carrying a prefix fails here and
                // aborts creation of the whole map.
                validateVarNameDecl(varNameQ, false);
                ctxVar = ctxMap.get(varNameQ);
                // Only missing canned variables are added, and existing ones are kept as they are.
                if (ctxVar == null) {
                    ctxVar = new ContextVariable(ctxVarType, null);
                    ctxMap.put(varNameQ, ctxVar);
                } else {
                    LOG_RES.logger().trace(
                            "0050.0302", new Object[] { varNameQ });
                }
            }
        }
        catch (ContextVariableException ce) {
            throw ce;
        } catch (Exception e) {
            LOG_RES
                    .logger()
                    .error("0050.0314", new Object[] { e.getMessage() },
                            e);
            throw new ContextVariableException(getClass(), "0050.0314",
                    new Object[] { e.getMessage() }, e);
        }
    }

    /**
     * Returns a qualified context variable name based on the namespace URI's
     * that were declared for custom variables or that have been statically
     * declared in this class.
     * <p>
     * 
     * @param varName
     *            the variable name
     * @return the qualified name
     */
    public QName getVarNameQ(String varName)
            throws ContextVariableException {
        QName varNameQ = null;

        // Only the first two ":"-separated parts are used: "mx:abc" gives the "mx" namespace from
        // nsMap, local part "abc" and prefix "mx", while "a:b:c" drops "c". An unknown prefix
        // gives a null namespace URI, which QName turns into the empty URI. A string of only
        // colons splits into zero parts and yields null.
        String[] names = varName.split(":");
        int sz = names == null ? 0 : names.length;
        if(sz == 1) {
            varNameQ = new QName(varName);
        }
        else if(sz > 1) {
            String namespaceURI = nsMap.get(names[0]);
            varNameQ = new QName(namespaceURI, names[1], names[0]);
        }
        return varNameQ;
    }

    /**
     * Injects the values of context variables into the given string,
     * leaving unresolved references intact.
     * <p>
     * 
     * @param srcString
     *            the string containing embedded context variables
     * @param msgCtx
     *            the message context
     * @return string with context variables replaced with their values
     */
    public String injectContextVariableValues(String srcString, MessageContext msgCtx) {
        // References that cannot be resolved stay as written.
        StringBuilder tgtString = injectContextVariableValues(
                new StringBuilder(srcString), msgCtx, false);
        return tgtString.toString();
    }


    /**
     * Replaces each resolvable "$name", "$prefix:name" or "$name[key]" reference in place and
     * returns the same builder. With translateNulls, unknown or null-valued references become
     * "null"; otherwise they are left as written. Failures other than ContextVariableException are
     * wrapped as 0050.0313.
     */
    public StringBuilder injectContextVariableValues(StringBuilder tgtString, MessageContext msgCtx,
            boolean translateNulls) {
        try {
            ContextVariable ctxVar = null;
            QName varName = null;
            Serializable varValue = null;
            String varValueStr = null;
            boolean complete = false;
            int fromIndex = 0;
            int pos = -1;

            do {
                // try to find first occurrence of a variable reference
                // operator.
                pos = tgtString.indexOf(VAR_REFERENCE, fromIndex);
                if (pos < 0) {
                    // all done.
                    complete = true;
                }
                else {
                    varName = extractVarname(tgtString.toString(), pos);
                    if (varName == null) {
                        // not this round ... come around again ...
                        fromIndex += VAR_REFERENCE.length();
                    } 
                    else {                        
                        // Length of the reference text to be replaced. "$mx:abc" gives prefix 2 +
                        // 1 for "$" + 1 for ":" + local part 3 = 7, and "$abc" gives 1 + 3 = 4.
                        // This holds only while the prefix in the text equals the QName prefix.
                        int prefixSz = varName.getPrefix() == null ? 
                                            0 : varName.getPrefix().length();
                        
                        int varNameSz = -1;
                        if(prefixSz > 0) {
                            varNameSz = prefixSz + 1 + 1 +
                                varName.getLocalPart().length();
                        }
                        else {
                            varNameSz = 1 + 
                                varName.getLocalPart()
                                    .length();
                        }
                        
                        // determine if good variable name and then
                        // try to match it to a context variable name.
                        ctxVar = getContextVariable(msgCtx, varName);
                        if (ctxVar == null) {
                            // never found?  just leave the embedded data item
                            // untouched if translateNulls is false
                            if (translateNulls) {
                                // replace the embedded with the string "null".
                                tgtString.replace(pos, pos + varNameSz, "null");
                                // Resume after the four characters of "null".
                                fromIndex = pos + 4;
                            }
                            else {
                                // Leave the reference as written and resume after it.
                                fromIndex = pos + varNameSz;
                            }
                        }
                        else {
                            String keyName = null;
                            // A "[" directly after the name opens a key that runs to the next "]".
                            // For "$abc[key]" at pos 0, varNameSz is 4, leftBracePos is 4 and
                            // rightBracePos is 8. So varNameSz grows by 5 to 9, covering the whole
                            // reference, and keyName is "key".
                            int leftBracePos = pos+varNameSz;
                            if(tgtString.length() > leftBracePos) {
                                if(tgtString.charAt(leftBracePos) == 
                                       START_KEYNAME_IDENTIFIER) {
                                    int rightBracePos = 
                                        tgtString.indexOf(
                                            "" + STOP_KEYNAME_IDENTIFIER, 
                                            leftBracePos);
                                    // No closing "]" after the "[" makes the string invalid and
                                    // aborts the whole injection.
                                    if(rightBracePos <= 0) {
                                        LOG_RES.logger().error(
                                            "0050.0346",
                                                new Object[] {
                                                    tgtString.toString()});
                                        throw new ContextVariableException(
                                        getClass(), 
                                        "0050.0346", 
                                            tgtString.toString()
                                        );
                                    }
                                    else {
                                        varNameSz += rightBracePos - leftBracePos + 1;
                                        keyName = tgtString.substring(leftBracePos + 1,
                                                                      rightBracePos);
                                    }
                                }
                                else if(tgtString.charAt(leftBracePos) == 
                                            STOP_KEYNAME_IDENTIFIER) {
                                    LOG_RES.logger().error(
                                        "0050.0346",
                                            new Object[] {
                                                tgtString.toString()});
                                    throw new ContextVariableException(
                                        getClass(), 
                                        "0050.0346", 
                                        tgtString.toString()
                                    );
                                }
                            }
                       
                            // Custom variables supply their stored value. Canned ones are always
                            // read through the adapter, with the key if one was given.
                            if(ctxVar.isCustomVariable()) {
                                varValue = ctxVar.getValue();
                            }
                            else {
                                varValue = coreAdapter.getValue(ctxVar.getContextVariableType(), msgCtx, keyName);
                            }
                            
                            // A null value is handled like an unknown variable.
                            if (varValue == null) {
                                // never found?  just leave the embedded data item
                                // untouched if translateNulls is false
                                if (translateNulls) {
                                    // replace the embedded with the string "null".
                                    tgtString.replace(pos, pos + varNameSz, "null");
                                    fromIndex = pos + 4;
                                }
                                else {
                                    fromIndex = pos + varNameSz;
                                } 
                            }
                            else {
                                varValueStr = varValue.toString();
                                tgtString.replace(pos, pos + varNameSz, varValueStr);
                                // Scanning resumes after the inserted value, so a '$' inside a
                                // value is not expanded.
                                fromIndex = pos + varValueStr.length();
                            }
                        }
                    }
                }
            } while (!complete);
        }
        catch (ContextVariableException ce) {
            throw ce;
        } 
        catch (Exception e) {
            LOG_RES.logger().error("0050.0313", new Object[] { e.getMessage(), 
                             tgtString.toString() }, e);
            throw new ContextVariableException(getClass(), "0050.0313",
                             new Object[] { e.getMessage(), 
                                            tgtString.toString() }, e);
        }
        return tgtString;
    }

    // the referenceOperatorPos should point to the position of the $ in $env:c,
    // $env:c.a.b, $my:a, or $[ns:]q.
    private QName extractVarname(String src, int referenceOperatorPos) {

        QName varNameQ = null;
        String prefix = null;
        String localPart = null;
        int len = src.length();
        int pos = referenceOperatorPos;
        int start = referenceOperatorPos + 1;

        // The scan starts on the "$" itself, which Character.isJavaIdentifierPart accepts. Only
        // identifier-part characters continue the name, so "[" or "." ends it, and "$abc1"
        // yields local part "abc1". Each ":" makes everything before it the prefix, so
        // "$a:b:c" yields prefix "a:b" and local part "c".
        for (pos = referenceOperatorPos; pos < len; pos++) {
            char ch = src.charAt(pos);
            if (!Character.isJavaIdentifierPart(ch)) {
                if (ch == ':') {
                    // we found our prefix ...
                    prefix = src.substring(referenceOperatorPos + 1, pos);
                    start = pos + 1;
                }
                else {
                    localPart = src.substring(start, pos);
                    break;
                }
            }
        }

        // No terminating character was found, so the name runs to the end of the string.
        if (localPart == null)
            localPart = src.substring(start);
        if (prefix == null)
            prefix = "";
        // An unknown prefix yields null, which the caller treats as no reference.
        if (prefix.length() > 0) {
            // if prefix has been setup in our namespace map then that should
            // mean that it has been declared. if not, then the variable
            // name does not exist within the contextvariable map.
            String nsURI = nsMap.get(prefix);
            if (nsURI != null) {
                varNameQ = new QName(nsURI, localPart, prefix);
            }
        }
        else {
            // resolve a core variable name ...
            varNameQ = MediatorFacade.getCoreContextVariableName(localPart);
        }
        return varNameQ;
    }

    ContextVariable getContextVariable(MessageContext msgCtx, QName varNameQ)
        throws AxisFault 
    {
        ContextVariable ctxVar = null;
        Map<QName, ContextVariable> ctxMap = null;

        if (msgCtx == null) {
            LOG_RES.logger().error("0050.0303", new Object[0]);
            throw new ContextVariableException(getClass(), "0050.0303");
        }

        // The message map is searched first and is created with the canned variables on first
        // access. The service-wide map of the message's service is consulted only on a miss, so a
        // message variable hides a service variable of the same name. That lookup also leaves an
        // empty service bucket behind if none existed.
        ctxVar = getCtxMap(msgCtx).get(varNameQ);
        if(ctxVar == null) {
            AxisService axisService = msgCtx.getAxisService();
            if(axisService != null) {
                ctxMap = getCtxMap(axisService.getName());
                ctxVar = ctxMap.get(varNameQ);
            }
        }
        return ctxVar;
    }

    /**
     * Returns the schema-type of a {@link ContextVariable} with the given
     * {@link QName} from the given message context
     * {@link MessageContext}
     * <p>
     * 
     * @param msgCtx
     *            the <code>MessageContext</code>
     * @param varName
     *            the {@link QName} of the variable
     * @return a string containing the schema-type
     */
    public String getContextVariableType(MessageContext msgCtx, QName varName) {
        String type = null;
        ContextVariable ctxVar = null;

        // if this is an element reference (i.e.,contains a key) then 
        // strip the key so that we can properly resolve the variable
        // name via the canned variable types.
        QName ctxVarNameQ = stripKeyFromQName(varName);

        // Only AxisFault is swallowed, giving null. ContextVariableException is unchecked (it is
        // thrown from methods declaring no checked exception), so it is not an AxisFault, and a
        // null msgCtx still throws.
        try {
            if((ctxVar = getContextVariable(msgCtx, ctxVarNameQ)) != null) {
                type = ctxVar.getSchemaType();
            }
        } catch(AxisFault fault) {
            // eat it for now.
        }
        return type;
    }

    private Map<QName, ContextVariable> getCtxMap(MessageContext msgCtx)
        throws AxisFault 
    {
        Map<QName, ContextVariable> ctxMap = null ;

        if (msgCtx == null) {
            LOG_RES.logger().error("0050.0303", new Object[0]);
            throw new ContextVariableException(getClass(), "0050.0303");
        }

        ctxMap = (Map) msgCtx.getProperty(CTX_MAP_KEY);
        if(ctxMap == null) {
            // first access for this message: create the map with the canned variables
            ctxMap = new HashMap<QName, ContextVariable>();
            // The canned variables are added before the map is stored, so a failure leaves no
            // partly filled map on the message.
            createMediatorContextVariable(msgCtx, ctxMap);
            msgCtx.setProperty(CTX_MAP_KEY, ctxMap);            
        }
        return ctxMap;
    }
    
    private Map<QName, ContextVariable> getCtxMap(String serviceName)
            throws AxisFault 
    {
        Map<QName, ContextVariable> ctxMap = null;
        // Buckets are keyed by the scope name plus the service name, e.g. "SERVICE" + "Foo" gives
        // "SERVICEFoo". The key is built before the null check but never used when serviceName is
        // null.
        String serviceKey = ScopeType.SERVICE.name() + serviceName;

        if (serviceName == null) {
            LOG_RES.logger().error("0050.0318", new Object[0]);
            throw new ContextVariableException(getClass(), "0050.0318");
        }

        synchronized (ctxVarServiceMap) {
            ctxMap = ctxVarServiceMap.get(serviceKey);
            // A missing bucket is created and kept, so a lookup for any service name leaves an entry
            // behind.
            if (ctxMap == null) {
                ctxMap = new HashMap<QName, ContextVariable>();
                ctxVarServiceMap.put(serviceKey, ctxMap);
            }
        }
        return ctxMap;
    }

    
    public Set<QName> getCtxKeys(String serviceName)
            throws ContextVariableException {
        
        try {
            // The key set is a view of the live bucket, so it reflects later additions and
            // removals.
            return getCtxMap(serviceName).keySet();
        } catch(AxisFault af) {
            LOG_RES.logger().error("0050.0325", new Object[] { serviceName, af.getMessage() }, af);
            throw new ContextVariableException(getClass(), "0050.0325",
                    new Object[] { serviceName, af.getMessage() },
                    af);
        }
    }
    
    public Set<QName> getCtxKeys(

            MessageContext msgCtx)
            throws ContextVariableException {

        try {
            // A view of the live message map; the map is created with the canned variables if the
            // message has none.
            return getCtxMap(msgCtx).keySet();
        } catch(AxisFault af) {
            LOG_RES.logger().error("0050.0326", new Object[] { msgCtx, af.getMessage() }, af);
            throw new ContextVariableException(getClass(), "0050.0326",
                    new Object[] { msgCtx, af.getMessage() },
                    af);
        }
     }

    /**
     * Returns the value of a context variable given a name and a
     * {@link MessageContext}
     * <p>
     * 
     * @param varName
     *            Name of the variable
     * @param msgCtx
     *            the <code>MessageContext</code>
     * @return the variable value as an object
     */
    public Serializable getContextVariableValue(QName varName,
            MessageContext msgCtx) {
        return getContextVariableValue(varName, msgCtx, true);
    }

    public void copyContextVariables(MessageContext srcMsgCtx, MessageContext tgtMsgCtx) 
            throws ContextVariableException {
        try {
            Map<QName, ContextVariable> ctxMap = getCtxMap(srcMsgCtx);
            // The source map object itself is set on the target, not a copy of its entries, so
            // later changes through either context reach the same variables. The source map is
            // created first if the source had none.
            tgtMsgCtx.setProperty(CTX_MAP_KEY, ctxMap);
        }
        catch(AxisFault af) {
            LOG_RES.logger().error("0050.0328", new Object[] { af.getMessage() }, af);
            throw new ContextVariableException(getClass(), "0050.0328",
                    new Object[] { af.getMessage() },
                    af);
        }
    }
    
    
    /*
     * a helper method for variable value retrieval.
     */
    private Serializable getContextVariableValue(QName varNameQ,
            MessageContext msgCtx, boolean ok2Log) {
        Serializable value = null;

        // strip any key from the localpart so that we can properly resolve
        // variable name.
        String keyName = getKeyFromQName(varNameQ);
        QName ctxVarNameQ = stripKeyFromQName(varNameQ);

        try {
            ContextVariable ctxVar = getContextVariable(msgCtx, ctxVarNameQ);
            if (ctxVar == null) {
                if (ok2Log) {
                    LOG_RES.logger().trace("0050.0304", new Object[] { varNameQ });
                }
            }
            else {
                // A stored value wins, and a canned variable falls back to the adapter only when
                // nothing is stored. Injection, by contrast, always reads canned variables through
                // the adapter.
                value = ctxVar.getValue();
                if(value == null && !ctxVar.isCustomVariable()) {
                    value = coreAdapter.getValue(
                                ctxVar.getContextVariableType(), 
                                msgCtx, keyName);
                }
            }
        }
        catch (ContextVariableException ce) {
            throw ce;
        }
        catch (Exception e) {
            LOG_RES.logger().error(
                    "0050.0316", new Object[] { varNameQ, e.getMessage() }, e);
            throw new ContextVariableException(getClass(), "0050.0316",
                    new Object[] { varNameQ, e.getMessage() }, e);
        }
        return value;
    }

    /**
     * Assigns the variable with the given name with the supplied value
     * <p>
     * 
     * @param varNameQ
     *            the variable name
     * @param value
     *            the variable value
     * @param msgCtx
     *            the <code>MessageContext</code>
     */
    public void setContextVariableValue(QName varNameQ, Serializable value, 
                    MessageContext msgCtx) {
        
        // strip any key from the localpart so that we can properly resolve
        // variable name.
        String keyName = getKeyFromQName(varNameQ);
        QName ctxVarNameQ = stripKeyFromQName(varNameQ);

        try {
            ContextVariable ctxVar = getContextVariable(msgCtx, ctxVarNameQ);
            if (ctxVar == null) {
                LOG_RES.logger()
                        .trace("0050.0319", new Object[] { varNameQ });
            }
            else {
                // A read-only variable may still be written while its value is null, so it can be
                // set once and then stays fixed.
                boolean ok2Modify = ctxVar.getValue() == null
                                                    || !ctxVar.isReadOnly();
                if (ok2Modify) {

                    if (ctxVar.isCustomVariable()) {
                        // custom context variable.
                        ctxVar.setValue(value);
                    }
                    else {
                        coreAdapter.setValue(ctxVar, value, msgCtx, keyName);
                    }
                }
                else {
                    String isReadOnly = ctxVar.isReadOnly() + "";
                    LOG_RES.logger().trace("0050.0305",
                            new Object[] { varNameQ, isReadOnly });
                }
            }
        }
        catch (ContextVariableException ce) {
            throw ce;
        }
        catch (Exception e) {
            LOG_RES.logger().error("0050.0317", new Object[] { varNameQ, value,
                    e.getMessage() }, e);
            throw new ContextVariableException(getClass(), "0050.0317",
                    new Object[] { varNameQ, value, e.getMessage() }, e);
        }
    }

    
    /**
     * Rules for a declared name: non-null, with a non-empty local part made of Java identifier
     * characters and no '$'. Custom names need a non-empty prefix and namespace URI, and canned
     * names must have an empty prefix. Because '[' is not an identifier character, keyed names
     * cannot be declared.
     */
    private void validateVarNameDecl(QName varNameQ, boolean isCustom)
            throws ContextVariableException 
    {    
        if (varNameQ != null) {
            String localPart = varNameQ.getLocalPart();
            int len = localPart == null ? 0 : localPart.length();
            if (len > 0) {
                // step 1 - verify that the variable name is in the local part
                //          of the QName and that only valid {valid1}*{valid2} is allowed
                //          basically - verify that we've not been supplied with an embedded
                //          xpath expression.
                if(!Character.isJavaIdentifierStart(localPart.charAt(0))) {
                    LOG_RES.logger().error(
                            "0050.0308",
                            new Object[] { localPart });
                    throw new ContextVariableException(getClass(),
                            "0050.0308", localPart);
                }
                for(int idx=1;idx < len; idx++) {
                    if(!Character.isJavaIdentifierPart(localPart.charAt(idx))) {
                        LOG_RES.logger().error(
                                "0050.0308",
                                new Object[] { localPart });
                        throw new ContextVariableException(getClass(),
                                "0050.0308", localPart);
                    }
                }

                // make sure that the localpart does not contain the '$' symbol.
                if (localPart.indexOf(VAR_REFERENCE) > -1) {
                    LOG_RES.logger().error("0050.0324", new Object[] { varNameQ });
                    throw new ContextVariableException(getClass(), "0050.0324",
                            varNameQ);
                }

                // step 2 - verify that the variable is being created as a custom
                //          variable and that the prefix and namespace uri are 
                //          properly constructed.
                if (isCustom) {
                    if ("".equals(varNameQ.getPrefix())) {
                        LOG_RES.logger().error(
                                "0050.0307",
                                new Object[] { localPart });
                        throw new ContextVariableException(getClass(),
                                "0050.0307", localPart);
                    }
                    String nsURI = varNameQ.getNamespaceURI();
                    int nsLen = nsURI == null ? 0 : nsURI.length();
                    if (nsLen == 0) {
                        LOG_RES.logger().error(
                                "0050.0307",
                                new Object[] { localPart });
                        throw new ContextVariableException(getClass(),
                                "0050.0307", localPart);
                    }
                    else {
                        synchronized (nsMap) {
                            if (!nsMap.containsKey(varNameQ.getPrefix())) {
                                nsMap.put(varNameQ.getPrefix(), nsURI);
                            }
                        }
                    }
                }
                else if (!"".equals(varNameQ.getPrefix())) {
                    // if prefix is specified for a built-in variable it must be
                    // bogus
                    LOG_RES.logger().error(
                            "0050.0309",
                            new Object[] { localPart });
                    throw new ContextVariableException(getClass(),
                            "0050.0309", localPart);
                }
            } 
            else {
                LOG_RES.logger().error("0050.0306", new Object[0]);
                throw new ContextVariableException(getClass(), "0050.0306");
            }
        } 
        else {
            LOG_RES.logger().error("0050.0306", new Object[0]);
            throw new ContextVariableException(getClass(), "0050.0306");
        }
    }
    
    
    /**
     * For "abc[k]" returns "k". A "[" at index 0 does not start a key, and without a following "]"
     * the result is null.
     */
    private String getKeyFromQName(QName varNameQ) {
        String localName = varNameQ.getLocalPart();
        String keyName = null;
        
        int start = localName.indexOf(START_KEYNAME_IDENTIFIER);
        if(start > 0) {
            int stop = 
                localName.indexOf(STOP_KEYNAME_IDENTIFIER, start);
            if(stop > 0) {
                keyName = localName.substring(start+1, stop);
            }
        }
        return keyName;
    }
    
    /**
     * Drops the key: "abc[k]" becomes "abc", keeping namespace and prefix. Anything after the "]"
     * is dropped as well, and a name without a complete key comes back unchanged.
     */
    private QName stripKeyFromQName(QName varNameQ) {
        String newLocalName = null;
        String localName = varNameQ.getLocalPart();
        int start = localName.indexOf(START_KEYNAME_IDENTIFIER);
        if(start > 0) {
            int stop = 
                localName.indexOf(STOP_KEYNAME_IDENTIFIER, start);
            if(stop > 0) {
                newLocalName = localName.substring(0, start);
            }
        }
        if(newLocalName == null)
            newLocalName = localName;
        return new QName(varNameQ.getNamespaceURI(), 
                         newLocalName, varNameQ.getPrefix());
    }
    
    /**
     * True when "[" appears after the first character. Unlike stripKeyFromQName, no closing "]" is
     * required.
     */
    public static boolean isElementReference(QName varNameQ) {
        boolean isElementReference = false;
        if(varNameQ != null) {
            isElementReference = varNameQ.getLocalPart().indexOf(START_KEYNAME_IDENTIFIER) > 0;
        }
        return isElementReference;
    }
    
}
