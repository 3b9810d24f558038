/*
 * Collects the warnings, updated node names and updated references that a refactoring produces,
 * then flattens each list into a String array inside one IData.
 */
package com.zallador.cloudstreams.ctk.dev.api.refactor;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class RefactorOutput {
	private List<String> warnings = new ArrayList<>();
	/**
	 * addWarning and addRefferenceResult append to the other two lists, but this one only grows
	 * through the live list that getMovedNodes returns.
	 */
	private List<String> movedNodes = new ArrayList<>(); 
	private List<String> referencesResult = new ArrayList<>();
	
	public void addWarning(String warning) {
		this.warnings.add(warning);
	}

	public List<String> getMovedNodes() {
		return movedNodes;
	}
	
	public boolean hasWarnings() {
		return this.warnings.size() > 0;
	}

	public void addRefferenceResult(String referenceResult) {
		this.referencesResult.add(referenceResult);
	}

	public IData toIData() {
		IData idata = IDataFactory.create();
		IDataCursor cursor = idata.getCursor();
		// An empty list still yields a zero-length array, so all three keys are always present.
		IDataUtil.put(cursor, RefactorConstants.WARNINGS, this.warnings.toArray(new String[0]));
		IDataUtil.put(cursor, RefactorConstants.UPDATED_NODES, this.movedNodes.toArray(new String[0]));
		IDataUtil.put(cursor, RefactorConstants.UPDATED_REFERENCES, this.referencesResult.toArray(new String[0]));
		cursor.destroy();
		return idata;
	}
}
