package com.zallador.cloudstreams.ctxvar.flow;

import com.zallador.cloudstreams.api.RuntimeFacade;
import com.zallador.cloudstreams.ctxvar.ContextVariableManager;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;

/**
 * Extension to the Cloud Streams {@link RuntimeFacade} that lets Flow services
 * access Cloud Streams context variables as IData objects.
 */
public class ISCloudStreamsRuntimeFacade
   extends RuntimeFacade
{

   /**
    * Only context variables typed "idata" are converted to IData. All other values come back
    * exactly as RuntimeFacade returns them.
    */
   public static Serializable getContextVariableValue(QName varNameQ,
      MessageContext msgCtx)
   {
      Serializable serValue = RuntimeFacade.getContextVariableValue(varNameQ, msgCtx);

      // context variable values of type "idata" are returned as generic
      // WM IData objects.
      if ("idata".equals(ContextVariableManager.inst()
         .getContextVariableType(msgCtx, varNameQ)))
      {
         serValue = IDataFactoryHelper.inst().createIDataContextVariableValue(
            serValue, varNameQ, msgCtx);
      }

      return serValue;
   }

   /**
    * This is the inverse of getContextVariableValue. A value for an "idata" variable must arrive
    * as IData, and it is converted back before it is stored.
    */
   public static void setContextVariableValue(QName varNameQ,
      Serializable serValue, MessageContext msgCtx)
   {
      // context variable values of type "idata" are given as generic
      // WM IData objects.
      if ("idata".equals(ContextVariableManager.inst()
         .getContextVariableType(msgCtx, varNameQ)))
      {
         serValue = IDataFactoryHelper.inst().extractIDataContextVariableValue(
            varNameQ, serValue, msgCtx);
      }

      ContextVariableManager.inst().setContextVariableValue(varNameQ, serValue,
         msgCtx);
   }

}
