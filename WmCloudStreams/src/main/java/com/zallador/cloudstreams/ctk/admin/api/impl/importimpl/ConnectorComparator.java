/*
 * Orders inspection results alphabetically by display name, and by id when display names are
 * equal, so connectors list in a predictable order.
 */
package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import java.util.Comparator;

public class ConnectorComparator implements Comparator<ConnectorInspectResult> {

	@Override
	public int compare(ConnectorInspectResult o1, ConnectorInspectResult o2) {
		if (o1.getDisplayName().equals(o2.getDisplayName())) {
			return o1.getId().compareTo(o2.getId());
		} else {
			return o1.getDisplayName().compareTo(o2.getDisplayName());
		}
	}

}
