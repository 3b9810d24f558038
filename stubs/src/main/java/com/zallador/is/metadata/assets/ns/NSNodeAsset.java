/* Stand-in for the host integration server's API: an asset that is a namespace node. */
package com.zallador.is.metadata.assets.ns;

import com.wm.lang.ns.NSNode;
import com.zallador.is.metadata.assets.Asset;

public class NSNodeAsset implements Asset {
	private final NSNode node;

	public NSNodeAsset(NSNode node) { this.node = node; }

	public NSNode getNode() { return node; }

	public String getName() { return node == null ? null : node.getNSName().getFullName(); }
}
