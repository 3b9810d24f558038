/*
 * Holds one level string for a listener log action and converts it to and from an IData with a
 * single "level" key. The Values methods and the deprecated data methods all go through getIData
 * and setIData, so every format round-trips the same way.
 */
package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

public class ListenerLogAction
  implements ValuesCodable, IDataPortable, IDataCodable, Cloneable
{
  private String level;

  public ListenerLogAction()
  {
  }

  public ListenerLogAction(String level)
  {
    this.level = level;
  }

  @Deprecated
  public IData getAsData()
  {
    return getIData();
  }

  @Deprecated
  public void setFromData(IData data) {
    setIData(data);
  }

  public Values getValues() {
    IData data = getIData();

    return Values.use(data);
  }

  /**
   * A null Values leaves the current level as it is rather than clearing it.
   */
  public void setValues(Values values)
  {
    if (values == null)
      return;
    IData data = values.getIData();
    setIData(data);
  }

  public String getLevel() {
    return this.level;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public Object clone()
  {
    try
    {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
    }
    return null;
  }

  public void setIData(IData data)
  {
    IDataCursor cursor = data.getCursor();
    // A missing "level" key sets the level to null and overwrites any earlier value.
    this.level = IDataUtil.getString(cursor, "level");

    cursor.destroy();
  }

  public IData getIData()
  {
    IData data = IDataFactory.create();
    IDataCursor cursor = data.getCursor();

    IDataUtil.put(cursor, "level", this.level);

    cursor.destroy();

    return data;
  }


}
