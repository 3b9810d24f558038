/*
 * A single connection setting that can be read, changed, filtered by its hidden and override
 * flags, and turned into an IData record.
 */
package com.zallador.cloudstreams.metadata;

import com.wm.data.IData;

public interface GroupField {

	public String getKey();

	public String getValue();

	public String getSchemaType();

	public String getGroupName();

	public String fieldType();

	public void setValue(String groupTypeMapKey);

	public IData toIData();

	public boolean isEncrypted();

	public boolean isHidden();
	public boolean isOverride();
}
