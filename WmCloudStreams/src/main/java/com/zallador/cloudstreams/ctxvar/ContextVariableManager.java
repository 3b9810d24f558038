package com.zallador.cloudstreams.ctxvar;

import com.zallador.cloudstreams.api.ApiConstants;
import com.zallador.cloudstreams.api.CloudStreamsFacade;
import com.zallador.pg.logging.PGLoggingResources;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;

/**   
 * Class ContextVariableManager allows for the creation and manipulation of
 * request/response-based context variables. These variables are unique to 
 * a single transaction or, when service-scoped, to a service.<br/><br/>
 * 
 * Context variables are used as properties of Apache 
 * Axis <code>MessageContext</code> objects.<br/><br/>
 * 
 * This class is a singleton. An instance of this class is obtained by the
 * static method inst().
 * 
 */
public final class ContextVariableManager implements ApiConstants
{
   // Constants
   static final String VAR_REFERENCE = "$";
   
   // Constants - implementation specific
   static final String CTX_MAP_KEY = "cloudstreams.ctxMap";
   static final String CUSTOM_VAR_RESOURCE_ID = "0050.0264";
   /**
    * Keys are written as "name[key]", both in string references and in QName local parts.
    */
   static final char START_KEYNAME_IDENTIFIER = '[';
   static final char STOP_KEYNAME_IDENTIFIER = ']';
   
   // the singleton
   private static ContextVariableManager me = null;
   
   protected static final PGLoggingResources LOG_RES =
      new PGLoggingResources(ContextVariableManager.class,
                             PGLoggingResources.LoggingFacility.CORE);
   protected final String BUNDLE_NAME = LOG_RES.bundleName();
   protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
 
   // internal data
   private Map<String, String>                 nsMap          = null;
   /**
    * Holds the service-scoped variables, one map per service, keyed by "SERVICE" plus the service
    * name.
    */
   private Map<String, Map<QName,ContextVariable>> ctxVarServiceMap = null;
   private ContextVariableAdapter            coreAdapter    = null;
   
   /**
    * Returns the singleton. 
    * 
    * @return an instance of <code>ContextVariableManager</code> 
    */
   public synchronized static ContextVariableManager inst() 
   {
      // Because the method is synchronized, concurrent first calls create only one instance.
      if (me == null)
         me = new ContextVariableManager();
      return me;
   }
   
   private ContextVariableManager()
   {
      nsMap = new HashMap<String, String>();
      // The empty prefix maps to the empty namespace, which getVarNameQ uses for names like
      // ":foo".
      nsMap.put("", "");
      nsMap.put(CUSTOM_CTX_VAR_PREFIX, 
                "http://ctxvar.vendor.example/custom");
      ctxVarServiceMap = new HashMap<String,Map<QName,ContextVariable>>(); 
      coreAdapter = new ContextVariableAdapter();
   }
	
   @SuppressWarnings("unchecked")
   private void shutdown()
   {
      Map<QName,ContextVariable> variableMap = null;
      Collection<Map<QName,ContextVariable>> vars = ctxVarServiceMap.values();
      for (Iterator it = vars.iterator(); it.hasNext(); )
      {
         variableMap = (Map<QName,ContextVariable>) it.next();
         variableMap.clear();
      }
      ctxVarServiceMap.clear();      
      coreAdapter = null;
      me = null;
   }
   
   /**
    * Creates a custom <code>ContextVariable</code>. Variable names must be 
    * unique within a <code>MessageContext</code>.
    *
    * @param msgCtx the <code>MessageContext</code> where
    *        this context variable will be stored. 
    * @param varName the (qualified) name of the variable
    * @param schemaType the XSD schema name or type for this variable
    * @param isReadonly indicates whether the variable can be modified 
    * @param value the initial value of the variable
    * @return the created <code>ContextVariable</code>
    *                                        
    * @throws ContextVariableException
    */
   public ContextVariable createCustomContextVariable(MessageContext msgCtx,
                                                      QName           varName,
                                                      String          schemaType,
                                                      boolean         isReadonly,
                                                      Serializable    value)
                                                              throws ContextVariableException
   {
      AxisService as = msgCtx.getAxisService();
      // A service is required here even though, with a message context given, the variable goes
      // into that context's map and the service name is not used.
      if (as == null) {
         LOG_RES.logger().error("0050.0311",
                                new Object[]{varName});
         throw new ContextVariableException(this.getClass(), 
                                            "0050.0311",
                                            varName);
      }

      return createCustomContextVariable(as.getName(), msgCtx, varName, 
                                         schemaType, isReadonly, value);
   }
		
   public ContextVariable createCustomContextVariable(String          serviceName,
                                                      QName           varName,
                                                      String          schemaType,
                                                      boolean         isReadonly,
                                                      Serializable    value)
                                                              throws ContextVariableException
   {
      // With no message context the variable is stored at service scope. getContextVariable then
      // finds it from every message context of that service.
      return createCustomContextVariable(serviceName, null, varName, schemaType, isReadonly, value);
   }
   
   private ContextVariable createCustomContextVariable(String          serviceName,
                                                      MessageContext  msgCtx,
                                                      QName           varName,
                                                      String          schemaType,
                                                      boolean         isReadonly,
                                                      Serializable    value)
                                                              throws ContextVariableException
   {
   
      ContextVariable           ctxVar     = null;
      ScopeType                 scope      = null;
      Map<QName, ContextVariable> ctxMap     = null;
      
      try {
         // check if variable name is OK
         validateVarNameDecl(varName, true);
         
         if (msgCtx != null)
            ctxMap = getCtxMap(msgCtx);
         else {
            if (serviceName == null)
            {
                LOG_RES.logger().error("0050.0310",
                        new Object[]{varName});
               throw new ContextVariableException(this.getClass(), 
                        "0050.0310",
                        varName);
            }
              
            ctxMap = getCtxMap(serviceName);
         }
            
         // Duplicate names in the chosen scope are rejected with 0050.0300 rather than
         // overwritten.
         ctxVar = ctxMap.get(varName);
         if (ctxVar != null) {
            LOG_RES.logger().error("0050.0300",
                                new Object[]{varName});
            throw new ContextVariableException(this.getClass(), 
                                               "0050.0300",
                                               varName);
         }
         
         // The scope is SESSION whether the variable goes into a message map or a service map.
         ctxVar = new ContextVariable(varName, schemaType, isReadonly, ScopeType.SESSION, value);
         ctxMap.put(varName, ctxVar);
         
         return ctxVar;
      }
      
      catch (ContextVariableException ce) {
         throw ce;
      }
   
      catch (Exception e) {
         LOG_RES.logger().error("0050.0312",
                             new Object[]{varName, e.getMessage()}, e);
         throw new ContextVariableException(this.getClass(), 
                                            "0050.0312",
                                            new Object[]{varName, e.getMessage()},
                                            e);
      }
   }
   
   /**
    * Removes any custom <code>ContextVariable</code> from 
    * the specified <code>MessageContext</code>.
    * 
    * @param msgCtx the <code>MessageContext</code> from 
    *        which this variable should be removed
    * @param varName the (qualified) name of the variable
    * @return the <code>ContextVariable</code> representing the 
    *         variable. The value returned is the final value
    *         of the variable.
    *         
    * @throws ContextVariableException
    */
   public ContextVariable removeCustomContextVariable(MessageContext msgCtx, 
                                                      QName          varName)
                                                             throws ContextVariableException
   {
      ContextVariable removed = null;
      Map<QName,ContextVariable> ctxMap = null;
   
      try {
         // The name is validated as custom, so predefined names fail here and cannot be removed.
         // An absent variable returns null and is logged only at trace level.
         validateVarNameDecl(varName, true);
         ctxMap = getCtxMap(msgCtx);
         removed = ctxMap.remove(varName);
         if (removed == null)
            LOG_RES.logger().trace("0050.0301",
                                new Object[]{varName});
            
         return removed;
      }
         
      catch (ContextVariableException ce) {
         throw ce;
      }
   
      catch (Exception e) {
         LOG_RES.logger().error("0050.0313",
                             new Object[]{varName, e.getMessage()}, e);
         throw new ContextVariableException(this.getClass(), 
                                            "0050.0313",
                                            new Object[]{varName, e.getMessage()},
                                            e);
      }
   }
   /**
    * 
    * @param serviceName Name of the service on which to erase all the context variables
    * @throws ContextVariableException if errors
    */
   @SuppressWarnings("unchecked")
   public void removeCustomContextVariables(String serviceName) throws ContextVariableException{
       try {
           // Empties the service's map in place, and the map entry itself remains. An unknown
           // service name just gets an empty map.
           Iterator<ContextVariable> ctxVarIt= getCtxMap(serviceName).values().iterator();
           for (; ctxVarIt.hasNext();) {
               ctxVarIt.next();
               ctxVarIt.remove();
           }
       }
             
       catch (ContextVariableException ce) {
           throw ce;
       }
       
       catch (Exception e) {
           LOG_RES.logger().error("0050.0313",
                   new Object[]{serviceName, e.getMessage()}, e);
           throw new ContextVariableException(this.getClass(), 
                   "0050.0313",
                   new Object[]{serviceName, e.getMessage()},
                   e);
       }         
   }    
     
   /**
    * Initializes a <code>MessageContext</code> with any defined CloudStreams 
    * context variables
    * 
    * @param msgCtx the <code>MessageContext</code> to initialize
    * 
    * @throws ContextVariableException 
    */
    public void createMediatorContextVariable(MessageContext msgCtx)
                                                        throws ContextVariableException
   {
	  // force storing of mediator context variables in here
	  try {   
	    // This is called only for its side effect. The first access creates and prefills the map,
	    // and later calls change nothing.
	    getCtxMap(msgCtx);
	   } catch (AxisFault af) {
		   LOG_RES.logger().error("0050.0326",
                   new Object[]{msgCtx, af.getMessage()}, af);
          throw new ContextVariableException(this.getClass(), 
        	   "0050.0326",
                       new Object[]{msgCtx, af.getMessage()},
                       af);
	    } 
   }

   private void createMediatorContextVariable(
                                            MessageContext msgCtx, Map<QName,ContextVariable> ctxMap)
                                                        throws ContextVariableException
   {
      ContextVariableType[] cannedVariables = ContextVariableType.values();
      ContextVariable ctxVar = null;
      String varName = null;

      try {
         // prepare pre-defined context variables
         for (ContextVariableType ctxVarType : cannedVariables)
         {
            QName varNameQ = ctxVarType.toQName();
            // Predefined names are validated with isCustom false, so they must carry no prefix.
            validateVarNameDecl(varNameQ, false);
            ctxVar = ctxMap.get(varNameQ);
            // An existing entry is kept, never overwritten, so values set earlier survive.
            if (ctxVar == null) 
            {
               ctxVar = new ContextVariable(ctxVarType, null);
               ctxMap.put(varNameQ, ctxVar);
            }
            else
               LOG_RES.logger().trace("0050.0302",
                                   new Object[]{varName});
         }
      } 
      catch (ContextVariableException ce) {
         throw ce;
      }

      catch (Exception e) {
         LOG_RES.logger().error("0050.0314",
                             new Object[]{e.getMessage()}, e);
         throw new ContextVariableException(this.getClass(),
                                            "0050.0314",
                                            new Object[]{e.getMessage()},
                                            e);
      }
   }

   /**
    * Recreates a qualified name from a variable name in the form 
    * prefix:localPart or localPart.
    * <br><br>
    * The namespace is looked up from the known prefixes. A name without
    * a prefix gets no namespace.
    * <br><br>
    * @param varName the variable name to convert to a qualified name.
    * @return the <code>QName</code>
    * 
    * @throws ContextVariableException 
    */
   public QName getVarNameQ(String varName)
                                    throws ContextVariableException
   {
      String[] names = null;
      String namespaceURI = null;
      int sz = 0;
      QName varNameQ = null;
      
      // Only the first two ':'-separated parts are used. ":foo" maps through the "" entry of nsMap
      // to no namespace. An unknown prefix gives a null namespace URI, which QName stores as "".
      // "mx:" splits into one part and becomes the local part "mx:", and ":" alone splits into no
      // parts and returns null.
      names = varName.split(":");
      sz = names == null ? 0 : names.length;
      if (sz == 1)
         varNameQ = new QName(varName);
      else if (sz > 1) {
         namespaceURI = nsMap.get(names[0]);
         varNameQ = new QName(namespaceURI, names[1], names[0]);
      }
      
      return varNameQ;
   }

   /**
    * Replaces any context variable reference in a String with the 
    * corresponding value that is currently set in the <code>MessageContext</code>. 
    * 
    * All context variables are preceded with a variable reference symbol ($). If
    * a variable referenced in the string is undefined it will be left untouched.
    * 
    * @param srcString the String in which context variable values should be introduced
    * @param msgCtx the <code>MessageContext</code> that contains the context variables
    * @return the injected String (a new String)
    */
   public String injectContextVariableValues(String          srcString,
                                             MessageContext  msgCtx)
   {
      StringBuilder tgtString = 
    	  injectContextVariableValues(new StringBuilder(srcString), 
                                                msgCtx, false);
      return tgtString.toString();
   }

   /**
    * Replaces any context variable reference in a String with the 
    * corresponding value that is currently set in the <code>MessageContext</code>. 
    * 
    * All context variables are preceded with a variable reference symbol ($). 
    * If a variable referenced in the string is undefined it will be left untouched
    * unless translateNulls is set.<br/><br/>
    * 
    * @param tgtString the StringBuilder in which context variables should be introduced.
    *                  The resulting content will be inserted in this parameter.
    * @param msgCtx the <code>MessageContext</code> that contains the context variables
    * @param translateNulls indicates whether undefined variables should be translated as 
    *        the String <code>"null"</code> or left untouched
    * @return the resulting StringBuilder (same reference as tgtString)
    */
   public StringBuilder injectContextVariableValues(StringBuilder   tgtString, 
                                                    MessageContext  msgCtx,
                                                    boolean         translateNulls)
   {
      ContextVariable ctxVar        = null;
      QName           varName       = null;
      Serializable    varValue      = null;
      String          varValueStr   = null;
      int             varNameSz     = 0;
      int             leftBracePos  = 0;
      int             rigthBracePos = 0;
      boolean         complete      = false;
      int             fromIndex     = 0;
      int             pos           = -1;
      int             prefixSz      = 0;

	  try {
		   	      
         do{
            pos = tgtString.indexOf(VAR_REFERENCE, fromIndex);            
            if(pos < 0) 
               complete = true;
            else
            {
               varName = extractVarname(tgtString.toString(), pos);
               if (varName == null)
                  fromIndex += VAR_REFERENCE.length();
               else
               {
                  // This is the length of the reference as typed: '$', prefix, ':' and local part,
                  // or '$' and local part. "$mx:foo" gives 2 + 2 + 3 = 7 and "$foo" gives 1 + 3 =
                  // 4. It relies on the QName's prefix and local part matching the source text
                  // exactly.
                  prefixSz = varName.getPrefix() == null ? 0 : varName.getPrefix().length();
                  if (prefixSz > 0)
                     varNameSz = prefixSz + 2 + varName.getLocalPart().length();
                  else
                     varNameSz = 1 + varName.getLocalPart().length();
                  
                  ctxVar = getContextVariable(msgCtx, varName);
                  if (ctxVar == null) 
                  {
                     if (translateNulls)
                     {
                        tgtString.replace(pos, pos + varNameSz, "null");
                        fromIndex = pos + 4;
                     }
                     else
                        fromIndex = pos + varNameSz;
                  }
                  else
                  {
                     String keyName = null;
                     // now just applicable for element references
                     leftBracePos = pos + varNameSz; 
                     if (tgtString.length() > leftBracePos) 
                     {
                        // only applicable to elements and attributes
                        if (tgtString.charAt(leftBracePos) == START_KEYNAME_IDENTIFIER)
                        {
                           rigthBracePos = 
                              tgtString.indexOf(
                                    Character.toString(STOP_KEYNAME_IDENTIFIER), leftBracePos);
                           // indexOf gives -1 when no ']' follows. A found index is always past
                           // leftBracePos, which is at least 1, so "> 0" means found.
                           if (rigthBracePos > 0)
                           {
                              varNameSz += (rigthBracePos - leftBracePos)+ 1;
                              keyName = tgtString.substring(leftBracePos + 1, rigthBracePos);
                           }
                           else
                           {
                              LOG_RES.logger().error(
                                    "0050.0346",
                                    new Object[]{tgtString.toString()});
                              throw new ContextVariableException(
                                    this.getClass(), 
                                    "0050.0346",
                                    tgtString.toString());
                            }
                        }
                        else if (tgtString.charAt(leftBracePos) == STOP_KEYNAME_IDENTIFIER)
                        {
                           LOG_RES.logger().error(
                                 "0050.0346",
                                 new Object[]{tgtString.toString()});
                           throw new ContextVariableException(
                                 this.getClass(), 
                                 "0050.0346",
                                 tgtString.toString());
                        }
                     }
                     // Custom variables supply their stored value. Predefined ones are always read
                     // through the adapter, with the key from "[...]" or null.
                     if (ctxVar.isCustomVariable())
                     {
                        varValue = ctxVar.getValue();
                     }
                     else
                     {
                        varValue =
                           coreAdapter.getValue(
                              ctxVar.getContextVariableType(), msgCtx, keyName);                  
                     }

                     if (varValue == null) 
                     {
                        if (translateNulls)
                        {
                           tgtString.replace(pos, pos + varNameSz, "null");
                           fromIndex = pos + 4;
                        }
                        else
                           fromIndex = pos + varNameSz;
                     }
                     else
                     {
                        varValueStr = varValue.toString();
                        tgtString.replace(pos, pos + varNameSz, varValueStr);
                        // Scanning resumes after the inserted text, so a '$' inside a substituted
                        // value is never expanded in turn. Likewise "null" advances the index by
                        // its 4 characters.
                        fromIndex = pos + varValueStr.length();
                     }
                  }
               }
            }
         }
         while (!complete);
		   
         return tgtString;
      }
	  
      catch (ContextVariableException ce) {
         throw ce;
      }
	  
      catch (Exception e) {
         LOG_RES.logger().error("0050.0313",
                             new Object[]{e.getMessage(), tgtString.toString()}, e);
         throw new ContextVariableException(this.getClass(), 
                                            "0050.0313", 
                                            new Object[]{e.getMessage(), tgtString.toString()},
                                            e);
                                            
	  }
   }
      
   private QName extractVarname(String src, int referenceOperatorPos)
   {
      QName varNameQ = null;
      String prefix = null;
      String localPart = null;
      int len = src.length();
      int pos = referenceOperatorPos;
      int start = referenceOperatorPos + 1;
      String nsURI = null;


      for (pos = referenceOperatorPos; pos < len; pos++)
      {
         char ch = src.charAt(pos);
         // The scan starts on the '$' itself, which Java accepts as an identifier part, so the
         // name is not cut there. It ends at the first character that cannot be part of a Java
         // identifier, so '[' and '/' end it, while digits and a following '$' are taken into the
         // name.
         if (!Character.isJavaIdentifierPart(ch))
         {
            // A colon makes the text between '$' and it the prefix and restarts the local part
            // after it. For "$mx:foo/x" the prefix is "mx" and the local part "foo".
            if (ch == ':')
            {
               prefix = src.substring(referenceOperatorPos + 1, pos);
               start = pos + 1;
            }
            else
            {
               localPart = src.substring(start, pos);
               break;
            }
         }
      }

      // With no terminator before the end of the string, the local part runs to the end.
      if (localPart == null)
         localPart = src.substring(start);
      
      if (prefix == null)
        prefix = "";

      // build full qualified name
      if (prefix.length() > 0)
      {
         // A prefix not in nsMap yields null, and the caller then leaves that reference in the
         // text.
         nsURI = nsMap.get(prefix);
         if (nsURI != null)
            varNameQ = new QName(nsURI, localPart, prefix);
      }
      else
         varNameQ = CloudStreamsFacade.getCoreContextVariableName(localPart);

      return varNameQ;
   }
   
           
   /**
    * Gets a <code>ContextVariable</code>, given the MessageContext and the variable name
    * 
    * @param msgCtx the <code>MessageContext</code> to look in
    * @param varNameQ the (qualified) variable name
    * @return the <code>ContextVariable</code> found
    * 
    * @throws AxisFault 
    */
   ContextVariable getContextVariable(MessageContext msgCtx, QName varNameQ) throws AxisFault
   {
      ContextVariable ctxVar = null;
      Map<QName,ContextVariable> ctxMap = null;
      
      if(msgCtx == null)
      {
    	  LOG_RES.logger().error("0050.0303",
                  new Object[0]);
          throw new ContextVariableException(this.getClass(), 
        		  "0050.0303");

      }
	  // Message-scoped variables are checked first, so they shadow a service-scoped variable of
	  // the same name.
	  ctxVar = getCtxMap(msgCtx).get(varNameQ);
            
      // If not found in the message context, look in the service-scoped variables
      if (ctxVar == null)
      {
         // Without an AxisService only the message scope is searched. Both getCtxMap calls create
         // a map if none exists, so a lookup can add state to the message context or the service
         // table.
         AxisService axisService = msgCtx.getAxisService();
         if (axisService != null)
         {
            ctxMap = getCtxMap(axisService.getName());
            ctxVar = ctxMap.get(varNameQ);
         }
        
      }
            
      return ctxVar;
   }

   
   
   /**
    * Gets the associated schema type of a <code>ContextVariable</code>, 
    * given the MessageContext and the variable name
    * 
    * @param msgCtx the <code>MessageContext</code> to look in
    * @param varNameQ the (qualified) variable name
    * @return the <code>String</code>, the schema type found
    * 
    */
   public String getContextVariableType(MessageContext msgCtx, QName varNameQ)
   {
      String type = null;
      ContextVariable ctxVar = null;
      // The "[key]" part is stripped, so "foo[bar]" reports the schema type of "foo".
      QName ctxVarNameQ = stripKeyFromQName(varNameQ);
      try{
    	  ctxVar = getContextVariable(msgCtx, ctxVarNameQ);
    	  // A variable that is not found, or an AxisFault during lookup, gives null.
    	  if(ctxVar != null)
    		  type = ctxVar.getSchemaType();
      }catch(AxisFault f)
      {   
      }
	   return type;
   }

   @SuppressWarnings("unchecked")
   private Map<QName,ContextVariable> getCtxMap(MessageContext msgCtx) throws AxisFault
   {
      Map<QName, ContextVariable> ctxMap = null;
      if (msgCtx == null)
      {
          LOG_RES.logger().error("0050.0303",
        		  new Object[0]);
          throw new ContextVariableException(this.getClass(), 
                                         "0050.0303");
      }
      
      // The map is kept as a property of the MessageContext. Each context gets its own map unless
      // copyContextVariables shares one.
      ctxMap = (Map) msgCtx.getProperty(CTX_MAP_KEY);
    		  
      // The map is created on first access and filled with every predefined variable before it is
      // attached. A failure while filling therefore leaves no half-filled map on the context.
      if (ctxMap == null) {
         ctxMap = new HashMap<QName, ContextVariable>(); 
         createMediatorContextVariable(msgCtx, ctxMap);
            msgCtx.setProperty(CTX_MAP_KEY, ctxMap);
      }
      
      return ctxMap;
   }
   
   private Map<QName,ContextVariable> getCtxMap(String serviceName) throws AxisFault {	   
	   Map<QName, ContextVariable> ctxMap = null;
	   // Service maps are keyed by the scope name followed by the service name, so "SERVICE" +
	   // "orders" gives "SERVICEorders". The key is built before the null check and is not used
	   // when that check fails.
	   String serviceKey=ScopeType.SERVICE.name()+ serviceName;	   
	   if (serviceName == null) {
	      LOG_RES.logger().error("0050.0318",
	          new Object[0]);
	      throw new ContextVariableException(this.getClass(), 
		                   "0050.0318");
	   }
	   synchronized (ctxVarServiceMap) {
	   ctxMap = ctxVarServiceMap.get(serviceKey);
	    		  
	    if (ctxMap == null) {
	       ctxMap = new HashMap<QName, ContextVariable>(); 
	       // A service map is created empty on first use and stays in ctxVarServiceMap even after
	       // its variables are removed.
	       ctxVarServiceMap.put(serviceKey, ctxMap);
	   }	   
	   }
	   return ctxMap;
   }
   
   /**
    * Returns the names of the service-scoped context variables of a service.
    * @param serviceName the name of the service
    * @return the variable names
    * @throws ContextVariableException
    */
   public Set<QName> getCtxKeys(String serviceName) throws ContextVariableException{
      try {
	     // Returns the map's live key set, so removing a name through it removes the variable. An
	     // empty service map is created if none exists.
	     return getCtxMap(serviceName).keySet();
	  } catch (AxisFault af) {
		  LOG_RES.logger().error("0050.0325",
	                  new Object[]{serviceName, af.getMessage()}, af);
	     throw new ContextVariableException(this.getClass(), 
	    		 "0050.0325", 
	             new Object[]{serviceName, af.getMessage()},
	     		 af);
	  }
   }

   public Set<QName> getCtxKeys(MessageContext msgCtx) throws ContextVariableException{
      try {
         // Includes the predefined variable names, since the map is prefilled on first access.
         return getCtxMap(msgCtx).keySet();
      } catch (AxisFault af) {
        LOG_RES.logger().error("0050.0326",
                  new Object[]{msgCtx, af.getMessage()}, af);
         throw new ContextVariableException(this.getClass(), 
               "0050.0326", 
                 new Object[]{msgCtx, af.getMessage()},
                  af);
      }
   }
   
   
   /**
    * Gets the value of a <code>ContextVariable</code>, 
    * given the MessageContext and the variable name
    * 
    * @param varName the (qualified) variable name
    * @param msgCtx the <code>MessageContext</code> to look in
    * @return the value found
    */
   public Serializable getContextVariableValue(QName varName, MessageContext msgCtx)
   {
	   return getContextVariableValue(varName, msgCtx, true);
   }
   
   /**
    * Makes the target message context share the context variables of the
    * source message context.
    *
    * @param srcMsgCtx the MessageContext to copy from
    * @param tgtMsgCtx the MessageContext to copy to
    * @throws ContextVariableException
    */
   public void copyContextVariables(MessageContext srcMsgCtx, MessageContext tgtMsgCtx) throws ContextVariableException{

        try {
            // The source's map object itself is set on the target, not a copy, and the target's
            // previous map is replaced. If the source had no map yet, one is created and prefilled
            // first.
            Map<QName,ContextVariable> tgtMap = getCtxMap(srcMsgCtx);
            tgtMsgCtx.setProperty(CTX_MAP_KEY, tgtMap);
        } 
        catch (AxisFault af) {
            LOG_RES.logger().error("0050.0328", new Object[]{af.getMessage()}, af);
            throw new ContextVariableException(this.getClass(), "0050.0328", new Object[]{af.getMessage()}, af);

        }

   }
   
   private Serializable getContextVariableValue(QName varNameQ, 
                                                 MessageContext msgCtx,
                                                 boolean        ok2Log)
   {
	   Serializable value        = null;
      // "foo[bar]" is looked up as "foo" with key "bar". A name without brackets keeps key null.
      String keyName = getKeyFromQName(varNameQ);
      QName ctxVarNameQ = stripKeyFromQName(varNameQ);

	   try {
         ContextVariable ctxVar = getContextVariable(msgCtx, ctxVarNameQ);
         
         if (ctxVar == null) 
         {
            if (ok2Log)
               LOG_RES.logger().trace("0050.0304",
                                      new Object[]{varNameQ});
         }
         else 
         {
            // Unlike string injection, a stored value wins here even for a predefined variable.
            // The adapter is asked only when that value is null.
            value = ctxVar.getValue();
            if (value == null && !ctxVar.isCustomVariable())
               value = coreAdapter.getValue(
                     ctxVar.getContextVariableType(), msgCtx, keyName);
         }            
	   
         return value;
      }
	   
	   catch (ContextVariableException ce) {
		  throw ce;
	   }
 
	   catch (Exception e) {
         LOG_RES.logger().error("0050.0316",
                             new Object[]{varNameQ, e.getMessage()}, e);
         throw new ContextVariableException(this.getClass(), 
                                            "0050.0316", 
                                            new Object[]{varNameQ, e.getMessage()},
                                            e);
	   }
   }
      
   /**
    * Sets the value of a <code>ContextVariable</code>, given the MessageContext 
    * and the variable name.
    * 
    * @param varNameQ the variable name 
    * @param value the value to assign
    * @param msgCtx the <code>MessageContext</code> to look in
    * 
    */
   public void setContextVariableValue(QName varNameQ, 
                                       Serializable        value, 
                                       MessageContext  msgCtx)
   {
      boolean ok2Modify = false;                                       
      String keyName = getKeyFromQName(varNameQ);
      QName ctxVarNameQ = stripKeyFromQName(varNameQ);

	   try {
	      ContextVariable ctxVar = getContextVariable(msgCtx, ctxVarNameQ);
         
	      if (ctxVar == null) 
	         LOG_RES.logger().trace("0050.0319",
	                             new Object[]{varNameQ});
	      else 
	      {
	         // A read-only variable can still be written while its value is null, so it may be set
	         // once. A fresh read-only variable created with null takes the first value, and later
	         // writes are only traced as 0050.0305.
	         ok2Modify = (ctxVar.getValue() == null) || (!ctxVar.isReadOnly());
            
            if (ok2Modify)
            {
               // Custom variables keep the value on the variable object. Predefined ones hand it,
               // with the key from "[...]", to the adapter.
               if (ctxVar.isCustomVariable())
               {
                  ctxVar.setValue(value);
               }
               else
               {
                  coreAdapter.setValue(ctxVar, value, msgCtx, keyName);
               }
            }
            else
            {
                  String isReadOnly = "" + ctxVar.isReadOnly();
               LOG_RES.logger().trace("0050.0305", 
                                   new Object[]{varNameQ, isReadOnly});
	         }
	      }
		} 
	   
	   catch (ContextVariableException ce) {
		  throw ce;
	   }
		
	   catch (Exception e) {
         LOG_RES.logger().error("0050.0317",
                             new Object[]{varNameQ, value, e.getMessage()}, e);
         throw new ContextVariableException(this.getClass(), 
        		 "0050.0317", 
                                            new Object[]{varNameQ, value, e.getMessage()},
                                            e);
	   }
   }
   
   private void validateVarNameDecl(QName varNameQ, boolean isCustom)
                                                throws ContextVariableException
   {
      int len = 0;
      int idx = 0;
      
      if (varNameQ == null) 
      {
         LOG_RES.logger().error("0050.0306", new Object[0]);
       throw new ContextVariableException(this.getClass(), 
                                       "0050.0306");
      }
      String localPart = varNameQ.getLocalPart();
      len = localPart == null ? 0 : localPart.length();
      
      if (len > 0) {
         // '[' and ']' fail these tests, so a declared name can never carry a "[key]" part. Keys
         // appear only in references.
         if (!Character.isJavaIdentifierStart(localPart.charAt(0))) 
         {
            LOG_RES.logger().error("0050.0308", 
                                new Object[]{localPart});
          throw new ContextVariableException(this.getClass(), 
                                          "0050.0308", 
                                          localPart);
         }
         for (idx = 1; idx < len; idx++)
         {
            if (!Character.isJavaIdentifierPart(localPart.charAt(idx))) 
            {
               LOG_RES.logger().error("0050.0308", 
                                   new Object[]{localPart});
                throw new ContextVariableException(this.getClass(), 
                                                "0050.0308", 
                                                localPart);
            }      
         }
         // '$' passes both isJavaIdentifierStart and isJavaIdentifierPart, so this explicit check
         // is what keeps the reference symbol out of declared names.
         if (localPart.indexOf(VAR_REFERENCE) > -1)
         {
            LOG_RES.logger().error("0050.0324", 
                                new Object[]{varNameQ});
           throw new ContextVariableException(this.getClass(), 
                                           "0050.0324", 
                                           varNameQ);
               
         }
         // Custom names need a non-empty prefix and namespace, and predefined ones must have no
         // prefix. This keeps the two kinds apart and makes removeCustomContextVariable refuse
         // predefined names.
         if (isCustom)
         {
            if ("".equals(varNameQ.getPrefix()))
            {
               LOG_RES.logger().error("0050.0307",
                                   new Object[]{localPart});
               throw new ContextVariableException(this.getClass(), 
                                               "0050.0307", 
                                               localPart);
            }
            String nsURI = varNameQ.getNamespaceURI();
            int nsLen = nsURI == null ? 0 : nsURI.length();
            if (nsLen == 0)
            {
               LOG_RES.logger().error("0050.0307",
                                   new Object[]{localPart});
               throw new ContextVariableException(this.getClass(), 
                                               "0050.0307", 
                                               localPart);
            }
            // Records the declared prefix in nsMap, which extractVarname and getVarNameQ consult
            // to resolve "prefix:name" text.
            if (!nsMap.containsKey(nsURI))
               nsMap.put(varNameQ.getPrefix(), nsURI);
         }
         else
         {  
            if (!"".equals(varNameQ.getPrefix()))
            {
               LOG_RES.logger().error("0050.0309",
                       new Object[]{localPart});
               throw new ContextVariableException(this.getClass(), 
                       "0050.0309",
                       localPart);
            }
         }
      }
      else
      {
         LOG_RES.logger().error("0050.0306", new Object[0]);
         throw new ContextVariableException(this.getClass(), 
                 "0050.0306");         
      }
   }

   private String getKeyFromQName(QName varNameQ)
   {
      String localName = varNameQ.getLocalPart();
      String keyName = null;
      int start = localName.indexOf(START_KEYNAME_IDENTIFIER);
      // start > 0 means at least one character must precede '['. "[x]", or a '[' without a later
      // ']', gives no key.
      if (start > 0)
      {
         int stop = localName.indexOf(STOP_KEYNAME_IDENTIFIER, start);
         if (stop > 0)
            keyName = localName.substring(start + 1, stop);
      }
      
      return keyName;
   }
   
   private QName stripKeyFromQName(QName varNameQ)
   {
      String newLocalName = null;
      String localName = varNameQ.getLocalPart();
      int start = localName.indexOf(START_KEYNAME_IDENTIFIER);
      if (start > 0)
      {
         int stop = localName.indexOf(STOP_KEYNAME_IDENTIFIER, start);
         // Everything from '[' on is dropped, including text after ']', so "foo[bar]x" becomes
         // "foo". Namespace and prefix are kept.
         if (stop > 0)
            newLocalName = localName.substring(0, start);
      }
      
      if (newLocalName == null)
         newLocalName = localName;
      return new QName( 
            varNameQ.getNamespaceURI(), newLocalName, varNameQ.getPrefix());
   }
   
   public static boolean isElementReference(QName varNameQ)
   {
      boolean isElementReference = false;
      if (varNameQ != null)
         isElementReference =
            varNameQ.getLocalPart().indexOf(START_KEYNAME_IDENTIFIER) > 0;
      return isElementReference;
   }

}
