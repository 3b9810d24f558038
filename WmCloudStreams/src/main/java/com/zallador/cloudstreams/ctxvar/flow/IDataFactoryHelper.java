package com.zallador.cloudstreams.ctxvar.flow;

import com.zallador.cloudstreams.ctxvar.ContextVariableException;
import com.zallador.cloudstreams.ctxvar.ContextVariableManager;
import com.zallador.cloudstreams.ctxvar.ContextVariableType;
import com.zallador.cloudstreams.ctxvar.SoapEnvelopeWrapper;
import com.zallador.pg.logging.PGLoggingResources;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.context.MessageContext;

/**
 * Make it so that for any IData wrapper objects used to transport context
 * variables to / from Flow Services, we actually transport an IData map of our
 * internal data structure.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class IDataFactoryHelper
{

   // ==========================================
   // STATIC DATA MEMBERS
   // ==========================================

   protected static PGLoggingResources LOG_RES = new PGLoggingResources(
      IDataFactoryHelper.class, PGLoggingResources.LoggingFacility.CORE);

   // These are per-instance copies taken from the static logging resources.
   protected final String BUNDLE_NAME = LOG_RES.bundleName();
   protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

   // ==========================================
   // SINGLETON IMPLEMENTATION
   // ==========================================
   private static IDataFactoryHelper _me = null;

   private IDataFactoryHelper()
   {
      // hidden constructor
   }

   /**
    * Retrieve the singleton instance of this class.
    *
    * @return The singleton instance.
    */
   public static synchronized IDataFactoryHelper inst()
   {
      // Lazy creation is safe across threads because inst() is synchronized.
      if (_me == null)
      {
         _me = new IDataFactoryHelper();
      }

      return _me;
   }

   // ==========================================
   // PUBLIC METHODS
   // ==========================================

   /**
    * Wrap a context variable value into an IData object. Values that are
    * already IData, and element reference variables, are returned unchanged.
    *
    * @param serValue
    *           Context variable value to be wrapped
    * @param varNameQ
    *           Context variable name
    * @param msgCtx
    *           Message context from which the context variable (and value)
    *           were extracted.
    *
    * @return An IData wrapper of <code>serValue</code>, or <code>serValue</code>
    *         itself if no wrapping is needed.
    */
   public Serializable createIDataContextVariableValue(Serializable serValue,
      QName varNameQ, MessageContext msgCtx)
   {
      // This stays null on the pass-through branch, where no IData is built.
      Object values[][] = null;

      if ((serValue == null) || (serValue instanceof IData) || ContextVariableManager.isElementReference(varNameQ))
      {
         // nothing to wrap, just return it.
      }
      else if (serValue instanceof SoapEnvelopeWrapper)
      {
         SoapEnvelopeWrapper soapWrapper = (SoapEnvelopeWrapper) serValue;
         java.util.List<SOAPHeaderBlock> headers = soapWrapper.getHeaderBlocks();
         // Each header block gets a key that is its index as a string. For example, two blocks
         // become keys "0" and "1". extractIDataContextVariableValue reads them back in cursor
         // order and ignores the keys.
         values = new Object[headers.size()][2];

         int idx = 0;
         for (SOAPHeaderBlock header : headers)
         {
            values[idx][0] = "" + idx;
            values[idx][1] = header;
            ++idx;
         }

         IData wmData = IDataFactory.create(values);

         serValue = (Serializable) wmData;
      }
      else if (serValue instanceof Map)
      {
         // Map keys are used as IData keys unchanged, and the entry order follows the map's own
         // iteration order.
         Map iDataMap = (Map) serValue;
         values = new Object[iDataMap.size()][2];

         Object key = null;
         Object value = null;
         Iterator mapIter = iDataMap.keySet().iterator();

         for (int idx = 0; mapIter.hasNext(); ++idx)
         {
            key = mapIter.next();
            value = iDataMap.get(key);

            values[idx][0] = key;
            values[idx][1] = value;
         }

         IData wmData = IDataFactory.create(values);

         serValue = (Serializable) wmData;
      }
      else if (serValue instanceof List)
      {
         List iDataList = (List) serValue;
         int sz = iDataList.size();
         values = new Object[sz][2];

         for (int idx = 0; idx < sz; ++idx)
         {
            // As with SOAP headers, the list index as a string becomes the key, so ["a","b"]
            // becomes {"0":"a","1":"b"}.
            values[idx][0] = "" + idx;
            values[idx][1] = iDataList.get(idx);
         }

         IData wmData = IDataFactory.create(values);

         serValue = (Serializable) wmData;
      }
      else
      {
         // Any other value type cannot be carried as IData, so it is logged and rejected.
         LOG_RES.logger().error("0050.0347", new Object[] { varNameQ,
            serValue.getClass().getName() });
         throw new ContextVariableException(IDataFactoryHelper.class,
            "0050.0347", new Object[] { varNameQ, serValue.getClass().getName() });
      }

      return serValue;
   }

   public Serializable extractIDataContextVariableValue(QName varNameQ,
      Serializable serValue, MessageContext msgCtx)
      throws ContextVariableException
   {
      // Element references are passed through unchanged in this direction, just as in
      // createIDataContextVariableValue.
      if (!ContextVariableManager.isElementReference(varNameQ))
      {
         // we assume that as a value, we've been sent an IData wrapper of
         // our internal data structure.
         if (!(serValue instanceof IData))
         {
            LOG_RES.logger().error("0050.0343", new Object[] { varNameQ,
               serValue.getClass().getName() });
            throw new ContextVariableException(IDataFactoryHelper.class,
               "0050.0343", new Object[] { varNameQ, serValue.getClass().getName() });
         }

         IData wmData = (IData) serValue;

         // turn the SOAP headers into the SOAPHeaderBlock instances
         // that they are.
         if (ContextVariableType.SOAP_HEADERS.toQName().equals(varNameQ))
         {
            java.util.ArrayList<SOAPHeaderBlock> hdrKids = new java.util.ArrayList<SOAPHeaderBlock>();

            IDataCursor cursor = null;
            String hdrKey = null;
            SOAPHeaderBlock hdrValue = null;
            Object obj = null;

            try
            {
               cursor = wmData.getCursor();

               while (cursor.next())
               {
                  hdrKey = cursor.getKey();
                  obj = cursor.getValue();

                  if (!(obj instanceof SOAPHeaderBlock))
                  {
                     String badClass = (obj == null) ? null : obj.getClass().getName();
                     LOG_RES.logger().error("0050.0344", new Object[] { varNameQ,
                        badClass,
                        OMElement.class.getName() });
                     throw new ContextVariableException(IDataFactoryHelper.class,
                        "0050.0344", new Object[] { varNameQ, badClass,
                        OMElement.class.getName() });
                  }

                  hdrValue = (SOAPHeaderBlock) obj;

                  hdrKids.add(hdrValue);
               }
            }
            finally
            {
               // The cursor is released even when a bad entry throws partway through.
               if (cursor != null)
               {
                  cursor.destroy();

                  cursor = null;
               }
            }

            serValue = hdrKids;
         }
         // read the WMData, one level down, pulling out the String values
         // sitting inside.
         else if (ContextVariableType.PROTOCOL_HEADERS.toQName().equals(varNameQ))
         {
            java.util.Map<String, String> hdrsMap = new HashMap<String, String>();

            IDataCursor cursor = null;
            String hdrKey = null;
            String hdrValue = null;

            try
            {
               cursor = wmData.getCursor();

               while (cursor.next())
               {
                  hdrKey = cursor.getKey();
                  hdrValue = (String) cursor.getValue();

                  hdrsMap.put(hdrKey, hdrValue);
               }

               serValue = (Serializable) hdrsMap;
            }
            finally
            {
               if (cursor != null)
               {
                  cursor.destroy();
               }

               cursor = null;
            }
         }
      }

      // For any other variable name the IData is returned as is, so values that went out as a Map
      // or List come back as IData.
      return serValue;
   }

}
