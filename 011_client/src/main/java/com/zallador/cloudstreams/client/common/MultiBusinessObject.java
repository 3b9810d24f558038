/*
 * Fills a multi-object container from a pipeline. The properties entry is applied first, then
 * every other key that holds an IData array turns each array element into a BusinessObjectWrapper
 * added under that key.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.util.Set;

public class MultiBusinessObject extends MultiCommon<BusinessObjectWrapper>
  implements ValuesCodable, IDataPortable, IDataCodable
{
  public MultiBusinessObject()
  {
  }

  public MultiBusinessObject(InteractionConfiguration interactionConfiguration)
  {
    super(interactionConfiguration);
  }

  public void setIData(IData pipeline) {
    IDataMap map = new IDataMap(pipeline);
    Set<String> keySet = map.keySet();
    // Properties must be set before the loop, because each wrapper is built with the record-prefix
    // string read from getProperties().
    if (map.get(PROPERTIES) != null) {
      setProperties((IData)map.get(PROPERTIES));
    }
    for (String key : keySet) {
      Object object = map.get(key);
      if (PROPERTIES.equals(key) || (object == null) || (!(object instanceof IData[])))
        continue;

      IData[] multiObjectIData = (IData[])object;

      for (IData subInteraction : multiObjectIData)
      {
        BusinessObjectWrapper subReq = new BusinessObjectWrapper(ValuesEmulator.getString(getProperties(), 
          RECORD_PREFIX));
        subReq.setIData(subInteraction);
        try {
          // Every element is added with index -1. A ValidationException is rethrown unchecked,
          // which stops the remaining elements and keys from being processed.
          add(key, -1, subReq);
        } catch (ValidationException e) {
          throw new IllegalArgumentException(e);
        }
      }
    }
  }
}
