package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.update.model.AssetType;
import com.zallador.cloudstreams.update.model.BatchUpdateExtOutput.Detail;
import com.zallador.cloudstreams.update.model.Status;
import com.zallador.cloudstreams.update.model.Summary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects what a batch update saw (total), kept after filtering (filtered) and matched, per asset
 * type and sub type, together with the details of every asset update, and builds from them the
 * summary, the details array and the overall status. Also counts the updated assets by kind.
 */
class SummaryBuilderExt {

	private static final class Sets {
		final Set<String> total = new LinkedHashSet<String>();
		final Set<String> filtered = new LinkedHashSet<String>();
		final Set<String> matched = new LinkedHashSet<String>();
		final Set<String> updated = new LinkedHashSet<String>();
		final Set<String> skipped = new LinkedHashSet<String>();
	}

	// Keyed by the asset name of the type ("CloudConnectionNode", "CloudService", "flow") and the
	// sub type, in the order first seen.
	private final Map<List<String>, Sets> records = new LinkedHashMap<List<String>, Sets>();
	private final List<Detail> details = new ArrayList<Detail>();

	private int connectionCount;
	private int soapServiceCount;
	private int restServiceCount;
	private int wrapperServiceCount;

	private Status status = Status.UNKNOWN;
	private Summary summary;
	private Detail[] detailsArray;

	private static String assetName(AssetType.Type type) {
		switch (type) {
		case CONNECTION:
			return AssetType.CLOUD_CONNECTION_NODE;
		case NATIVE_SERVICE:
			return AssetType.CLOUD_SERVICE;
		case WRAPPER_SERVICE:
			return AssetType.FLOW;
		default:
			return null;
		}
	}

	private Sets sets(String assetName, String subType) {
		List<String> key = java.util.Arrays.asList(assetName, subType);
		Sets sets = records.get(key);
		if (sets == null) {
			sets = new Sets();
			records.put(key, sets);
		}
		return sets;
	}

	void addToTotal(AssetType.Type type, String subType, String nsName) {
		sets(assetName(type), subType).total.add(nsName);
	}

	void addToFiltered(AssetType.Type type, String subType, String nsName) {
		sets(assetName(type), subType).filtered.add(nsName);
	}

	void addToMatched(AssetType.Type type, String subType, String nsName) {
		sets(assetName(type), subType).matched.add(nsName);
	}

	void addAll(List<Detail> list) {
		if (list != null) {
			details.addAll(list);
		}
	}

	/**
	 * Files each detail as updated (SUCCESS or WARNING) or skipped (SKIPPED) under its asset type,
	 * and sets the overall status: ERROR if any asset failed, else WARNING if any warned, else
	 * SUCCESS.
	 */
	void build() {
		boolean error = false;
		boolean warning = false;
		for (Detail detail : details) {
			Status assetStatus = detail.getAssetStatus();
			AssetType type = detail.getAssetType();
			String name = detail.getSourceNSName() != null ? detail.getSourceNSName() : detail.getName();
			if (type != null) {
				Sets sets = sets(type.getName(), type.getSubType());
				if (assetStatus == Status.SUCCESS || assetStatus == Status.WARNING) {
					sets.updated.add(name);
				} else if (assetStatus == Status.SKIPPED) {
					sets.skipped.add(name);
				}
			}
			error |= assetStatus == Status.ERROR;
			warning |= assetStatus == Status.WARNING;
		}
		status = error ? Status.ERROR : (warning ? Status.WARNING : Status.SUCCESS);

		List<Summary.Record> recordList = new ArrayList<Summary.Record>();
		for (Map.Entry<List<String>, Sets> entry : records.entrySet()) {
			if (entry.getKey().get(0) == null) {
				continue;
			}
			Sets sets = entry.getValue();
			recordList.add(new Summary.Record(new AssetType(entry.getKey().get(0), entry.getKey().get(1)), sets.total,
					sets.filtered, sets.matched, sets.updated, sets.skipped));
		}
		summary = new Summary(recordList.toArray(new Summary.Record[recordList.size()]));
		detailsArray = details.toArray(new Detail[details.size()]);
	}

	Status getStatus() {
		return status;
	}

	Summary getSummary() {
		return summary;
	}

	Detail[] getDetails() {
		return detailsArray;
	}

	void incrementConnectionCount() {
		connectionCount++;
	}

	void incrementSOAPServiceCount() {
		soapServiceCount++;
	}

	void incrementRESTServiceCount() {
		restServiceCount++;
	}

	void incrementWrapperServiceCount() {
		wrapperServiceCount++;
	}

	int getConnectionCount() {
		return connectionCount;
	}

	int getSOAPServiceCount() {
		return soapServiceCount;
	}

	int getRESTServiceCount() {
		return restServiceCount;
	}

	int getWrapperServiceCount() {
		return wrapperServiceCount;
	}
}
