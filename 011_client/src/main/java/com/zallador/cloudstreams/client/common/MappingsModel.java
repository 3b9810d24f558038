/*
 * Builds a read-only mapping entry from an IData. The "target" sub-document supplies the map type,
 * name and document reference, the "source" sub-document supplies the value, and top-level keys
 * supply the context and the required and fixed flags. The SOURCE passed to the constructor is
 * stored as given and returned as text by getType.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class MappingsModel
{
  private String documentRefName;
  private String name;
  private String value;
  private SOURCE type;
  private CONTEXT context;
  private String targetMapType;
  private boolean isRequired;
  private boolean isFixed;

  public static enum SOURCE
  {
    REST, 
    SOAP;
  }

  public static enum CONTEXT {
    IN, 
    OUT;
  }
  public MappingsModel(IData input, SOURCE type) {
    this.type = type;
    init(input);
  }

  /**
   * A null input leaves every field at its default: strings and context null, flags false.
   */
  private void init(IData input) {
    if (input == null)
      return;
    IDataCursor mapcursor = input.getCursor();
    IData targetIData = IDataUtil.getIData(mapcursor, "target");
    if (targetIData != null) {
      IDataCursor targetCursor = targetIData.getCursor();
      this.targetMapType = IDataUtil.getString(targetCursor, "type");
      this.name = IDataUtil.getString(targetCursor, "content");
      this.documentRefName = IDataUtil.getString(targetCursor, "documentRef");

      // The source value is read only when a target exists, so an entry without "target" keeps a
      // null name and value.
      IData sourceIData = IDataUtil.getIData(mapcursor, "source");
      IDataCursor sourceCursor = sourceIData.getCursor();
      this.value = IDataUtil.getString(sourceCursor, "content");
      sourceCursor.destroy();
      targetCursor.destroy();
    }
    String context = IDataUtil.getString(mapcursor, "context");
    // Only the exact names IN or OUT are accepted; any other text that StringUtil.isEmpty does not
    // reject makes valueOf throw IllegalArgumentException. Otherwise the context stays null.
    if (!(StringUtil.isEmpty(context)))
      this.context = CONTEXT.valueOf(context);
    this.isRequired = IDataUtil.getBoolean(mapcursor, "isRequired");
    this.isFixed = IDataUtil.getBoolean(mapcursor, "isFixed");
    mapcursor.destroy();
  }

  public String getDocumentRefName() {
    return this.documentRefName;
  }

  public String getName() {
    return this.name;
  }

  public String getValue() {
    return this.value;
  }

  public String getType() {
    return this.type.name();
  }

  public boolean isRequired() {
    return this.isRequired;
  }

  public boolean isFixed() {
    return this.isFixed;
  }

  public String getTargetMapType() {
    return this.targetMapType;
  }

  public CONTEXT getContext() {
    return this.context;
  }
}
