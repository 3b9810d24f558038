/*
 * Carries the name, the run-as user and the sync flag of a listener service action, and converts
 * them to and from an IData with the keys "name", "syncMode" and "runAsUser". The Values methods
 * and the deprecated data methods all delegate to getIData and setIData, so a key change made
 * there applies to every format.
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

public class ListenerServiceAction
  implements ValuesCodable, IDataPortable, IDataCodable, Cloneable
{
  private String name;
  private String runAsUser;
  private boolean syncMode;

  public ListenerServiceAction()
  {
  }

  public ListenerServiceAction(String name, boolean syncMode, String runAsUser)
  {
    this.name = name;

    this.syncMode = syncMode;
    this.runAsUser = runAsUser;
  }

  @Deprecated
  public IData getAsData()
  {
    return getIData();
  }

  @Deprecated
  public void setFromData(IData data)
  {
    setIData(data);
  }

  public Values getValues()
  {
    IData data = getIData();

    return Values.use(data);
  }

  public void setValues(Values values)
  {
    // A null Values leaves all three fields as they are.
    if (values == null)
      return;
    IData data = values.getIData();
    setIData(data);
  }

  public String getName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public boolean isSyncMode()
  {
    return this.syncMode;
  }

  public void setSyncMode(boolean syncMode)
  {
    this.syncMode = syncMode;
  }
  public String getRunAsUser() {
    return this.runAsUser;
  }

  public void setRunAsUser(String runAsUser) {
    this.runAsUser = runAsUser;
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
    this.name = IDataUtil.getString(cursor, "name");
    // Reads the flag that getIData writes as text. Each call to setIData replaces all three
    // fields, and a missing name or runAsUser key gives null.
    this.syncMode = IDataUtil.getBoolean(cursor, "syncMode");
    this.runAsUser = IDataUtil.getString(cursor, "runAsUser");

    cursor.destroy();
  }

  public IData getIData()
  {
    IData data = IDataFactory.create();
    IDataCursor cursor = data.getCursor();

    IDataUtil.put(cursor, "name", this.name);
    // Stored as a String rather than a Boolean, so false is written as "false".
    IDataUtil.put(cursor, "syncMode", String.valueOf(this.syncMode));
    IDataUtil.put(cursor, "runAsUser", this.runAsUser);

    cursor.destroy();

    return data;
  }


}
