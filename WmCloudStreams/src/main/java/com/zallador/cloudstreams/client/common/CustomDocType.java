package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * Information about a documentType at a given path. The user type may deviate from the
 * one originally computed.
 * 
 * 
 */
public class CustomDocType implements IDataCodable
{
  private String path;
  private String originalType;
  private String userType;
  
  public CustomDocType()
  {
  }

  public CustomDocType(String path, String originalType) {
    this.path = path;
    this.originalType = originalType;
  }

  /**
   * 
   * @return Path describing the element in the document.
   */
  public String getPath()
  {
    return this.path;
  }
  
  /**
   * 
   * @return The originally computed type for the path. May be null.
   */
  public String getOriginalType()
  {
    return this.originalType;
  }

  /**
   * 
   * @return A potentially different type for the path element, set by the user.  
   */
  public String getUserType()
  {
    return this.userType;
  }

  public void setUserType(String userType)
  {
    this.userType = userType;
  }
  
  public boolean typeChanged()
  {
    // True only when a user type is set and it differs from the original. For example, original
    // null and user "string" gives true, while user null gives false.
    return userType != null && !userType.equals(originalType);
  }
  
  @Override
  public void setIData(IData idata) 
  {
    // A null document leaves every field unchanged.
    if(idata==null)
      return;
      
      IDataCursor cursor = idata.getCursor();
      this.path = IDataUtil.getString(cursor, "path");
      this.originalType = IDataUtil.getString(cursor, "original");
      this.userType = IDataUtil.getString(cursor, "user");
      cursor.destroy();
  }

  @Override
  public IData getIData() {
    IData data = IDataFactory.create();
    IDataCursor cursor = data.getCursor();
    IDataUtil.put(cursor, "path", this.path);
    IDataUtil.put(cursor, "original", this.originalType);
    // "user" is written only when set, so a reloaded instance without an override keeps userType
    // null and typeChanged() false.
    if (this.userType != null) {
      IDataUtil.put(cursor, "user", this.userType);
    }
    cursor.destroy();
    return data;
  }
}
