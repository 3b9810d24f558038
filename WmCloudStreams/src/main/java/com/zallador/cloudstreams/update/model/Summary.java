/*
 * Reports the outcome of an update as a list of records, one per asset type, each holding the
 * names counted as total, filtered, matched, updated and skipped. Summary and Record both convert
 * to and from IData. Records are nested as an IData array under "record", and each record's asset
 * type is nested under "type". Arrays are copied whenever they enter or leave an instance, so
 * later changes to a passed or returned array do not reach the stored data.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

public final class Summary implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Record[] records;

	/**
	 * Because this is a varargs constructor, calling it with no arguments stores an empty array,
	 * while passing null explicitly stores null.
	 */
	public Summary(Record... records) {
		this.records = records != null ? Arrays.copyOf(records, records.length) : null;
	}

	public Summary(IData data) {
		IDataMap dataMap = new IDataMap(data);
		// A missing record array leaves records null, and getRecords then returns null as well.
		IData[] recordsData = dataMap.getAsIDataArray("record");
		if (recordsData != null) {
			this.records = new Record[recordsData.length];
			for (int i = 0; i < recordsData.length; i++) {
				records[i] = new Record(recordsData[i]);
			}
		} else
			this.records = null;

	}

	public Record[] getRecords() {
		return records != null ? Arrays.copyOf(records, records.length) : null;
	}

	/**
	 * A null record array is written as an explicit null under "record" instead of the key being
	 * left out, unlike the optional keys in the other update models.
	 */
	public IData getIData() {
		IDataMap dataMap = new IDataMap();
		if (records != null) {
			IData[] recordsData = new IData[records.length];
			for (int i = 0; i < records.length; i++) {
				recordsData[i] = records[i].getIData();
			}
			dataMap.put("record", recordsData);
		} else
			dataMap.put("record", null);
		return dataMap.getIData();
	}

	public final static class Record implements Serializable {

		private static final long serialVersionUID = 1L;

		private final AssetType assetType;
		private final String[] total;
		private final String[] filtered;
		private final String[] matched;
		private final String[] updated;
		private final String[] skipped;

		/**
		 * Null collections become empty arrays, so each name getter returns an array and never
		 * null. For example, a total of two names and a null skipped give arrays of length two and
		 * zero.
		 */
		public Record(AssetType assetType, Collection<String> total, Collection<String> filtered, Collection<String> matched, Collection<String> updated, Collection<String> skipped) {
			if (assetType == null) {
				throw new NullPointerException("asset type can not be null");
			}
			this.assetType = assetType;
			this.total = (total != null) ? total.toArray(new String[total.size()]) : new String[0];
			this.filtered = (filtered != null) ? filtered.toArray(new String[filtered.size()]) : new String[0];
			this.matched = (matched != null) ? matched.toArray(new String[matched.size()]) : new String[0];
			this.updated = (updated != null) ? updated.toArray(new String[updated.size()]) : new String[0];
			this.skipped = (skipped != null) ? skipped.toArray(new String[skipped.size()]) : new String[0];
		}

		/**
		 * Follows the same rules as the collection constructor, but copies the given arrays so the
		 * caller keeps sole ownership of its own arrays.
		 */
		public Record(AssetType assetType, String[] total, String[] filtered, String[] matched, String[] updated, String[] skipped) {
			if (assetType == null) {
				throw new NullPointerException("asset type can not be null");
			}
			this.assetType = assetType;
			this.total = (total != null) ? Arrays.copyOf(total, total.length) : new String[0];
			this.filtered = (filtered != null) ? Arrays.copyOf(filtered, filtered.length) : new String[0];
			this.matched = (matched != null) ? Arrays.copyOf(matched, matched.length) : new String[0];
			this.updated = (updated != null) ? Arrays.copyOf(updated, updated.length) : new String[0];
			this.skipped = (skipped != null) ? Arrays.copyOf(skipped, skipped.length) : new String[0];
		}

		/**
		 * The asset type is rebuilt from the nested "type" document. The string arrays are copied,
		 * and missing ones become empty, matching the other constructors.
		 */
		public Record(IData data) {
			IDataMap dataMap = new IDataMap(data);
			this.assetType = new AssetType(dataMap.getAsIData("type"));
			String[] total = dataMap.getAsStringArray("total");
			String[] filtered = dataMap.getAsStringArray("filtered");
			String[] matched = dataMap.getAsStringArray("matched");
			String[] updated = dataMap.getAsStringArray("updated");
			String[] skipped = dataMap.getAsStringArray("skipped");
			this.total = (total != null) ? Arrays.copyOf(total, total.length) : new String[0];
			this.filtered = (filtered != null) ? Arrays.copyOf(filtered, filtered.length) : new String[0];
			this.matched = (matched != null) ? Arrays.copyOf(matched, matched.length) : new String[0];
			this.updated = (updated != null) ? Arrays.copyOf(updated, updated.length) : new String[0];
			this.skipped = (skipped != null) ? Arrays.copyOf(skipped, skipped.length) : new String[0];
		}

		public AssetType getAssetType() {
			return assetType;
		}

		public String[] getTotal() {
			return Arrays.copyOf(total, total.length);
		}

		public String[] getFiltered() {
			return Arrays.copyOf(filtered, filtered.length);
		}

		public String[] getMatched() {
			return Arrays.copyOf(matched, matched.length);
		}

		public String[] getUpdated() {
			return Arrays.copyOf(updated, updated.length);
		}

		public String[] getSkipped() {
			return Arrays.copyOf(skipped, skipped.length);
		}

		/**
		 * Copies of each array are placed in the map, so the returned IData does not share arrays
		 * with this record.
		 */
		public IData getIData() {
			IDataMap dataMap = new IDataMap();
			dataMap.put("type", assetType.getIData());
			dataMap.put("total", Arrays.copyOf(total, total.length));
			dataMap.put("filtered", Arrays.copyOf(filtered, filtered.length));
			dataMap.put("matched", Arrays.copyOf(matched, matched.length));
			dataMap.put("updated", Arrays.copyOf(updated, updated.length));
			dataMap.put("skipped", Arrays.copyOf(skipped, skipped.length));
			return dataMap.getIData();
		}
	}
}
