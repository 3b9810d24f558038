package com.zallador.cloudstreams.connection.handlers;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

/**
 * Holds a record's metadata together with its data. The constructor and setters store either value
 * as given, including null.
 */
class CloudstreamSoapBlock {

		private NSRecord metadata = null;

		/**
		 * @return the metadata
		 */
		public NSRecord getMetadata() {
			return metadata;
		}

		/**
		 * @param metadata
		 *            the metadata to set
		 */
		public void setMetadata(NSRecord metadata) {
			this.metadata = metadata;
		}

		/**
		 * @return the data
		 */
		public IData getData() {
			return data;
		}

		/**
		 * @param data
		 *            the data to set
		 */
		public void setData(IData data) {
			this.data = data;
		}

		private IData data = null;

		CloudstreamSoapBlock(NSRecord metadata, IData data) {
			this.metadata = metadata;
			this.data = data;
		}

		
}
