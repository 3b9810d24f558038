package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Collects manifest and per-connector inspection data, and getIdata and getWarningsIData turn it
 * into IData. Warnings and namespaces stay null until their first add, while the connector set
 * starts empty.
 */
public class InspectResult {

	private String providerName;

	private PackageType packageType;

	private String cloudStreamsVer;

	private Map<String, Set<String>> namespaces;

	private Set<ErrorInfo> warnings;

	private String providerPath;
	
	private String publisher;
	
	private String packageVersion;

	/**
	 * As a HashSet, this drops entries that ConnectorInspectResult equality treats as duplicates.
	 */
	private Set<ConnectorInspectResult> connectorInspectResultList = new HashSet<ConnectorInspectResult>();

	/**
	 * Gets the providerName.  
	 *
	 * @return String providerName
	 */
	public String getProviderName() {
		return providerName;
	}

	/**
	 * Sets the providerName.  
	 *
	 * @param providerName
	 *            String providerName
	 */
	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	/**
	 * Gets the PackageType.  
	 *
	 * @return PackageType packageType
	 */
	public PackageType getPackageType() {
		return packageType;
	}

	/**
	 * Sets the PackageType.  
	 *
	 * @param packageType
	 *            PackageType packageType
	 */
	public void setPackageType(PackageType packageType) {
		this.packageType = packageType;
	}

	/**
	 * Gets the cloudStreamsVer.  
	 *
	 * @return String cloudStreamsVer
	 */
	public String getCloudStreamsVer() {
		return cloudStreamsVer;
	}

	/**
	 * Sets the cloudStreamsVer.  
	 *
	 * @param cloudStreamsVer
	 *            String cloudStreamsVer
	 */
	public void setCloudStreamsVer(String cloudStreamsVer) {
		this.cloudStreamsVer = cloudStreamsVer;
	}

	/**
	 * Gets the warnings.  
	 *
	 * @return Set&ltErrorInfo&gt warnings
	 */
	public Set<ErrorInfo> getWarnings() {
		// Null when no warning has ever been added.
		return warnings;
	}

	/**
	 * Sets the warnings.  
	 *
	 * @param warnings
	 *            Set&ltErrorInfo&gt warnings
	 */
	public void setWarnings(Set<ErrorInfo> warnings) {
		this.warnings = warnings;
	}

	/**
	 * Gets the connectorInspectResult.  
	 *
	 * @return Set&ltConnectorInspectResult&gt connectorInspectResult
	 */
	public Set<ConnectorInspectResult> getConnectorInspectResult() {
		// Returns the live set, so a caller's changes alter this result.
		return connectorInspectResultList;
	}

	/**
	 * Sets the connectorInspectResult.  
	 *
	 * @param connectorInspectResult
	 *            Set&ltConnectorInspectResult&gt connectorInspectResult
	 */
	public void setConnectorInspectResult(Set<ConnectorInspectResult> connectorInspectResult) {
		this.connectorInspectResultList = connectorInspectResult;
	}

	/**
	 * Gets the namespaces.  
	 *
	 * @return Map&ltString, Set&ltString&gt &gt namespaces
	 */
	public Map<String, Set<String>> getNamespaces() {
		// Null until addNamespaces or setNamespaces is first called.
		return namespaces;
	}

	/**
	 * Sets the namespaces.  
	 *
	 * @param namespaces
	 *            Map&ltString, Set&ltString&gt &gt namespaces
	 */
	public void setNamespaces(Map<String, Set<String>> namespaces) {
		this.namespaces = namespaces;
	}

	/**
	 * Gets the providerPath.  
	 *
	 * @return String providerPath
	 */
	public String getProviderPath() {
		return providerPath;
	}

	/**
	 * Sets the providerPath.  
	 *
	 * @param providerPath
	 *            String providerPath
	 */
	public void setProviderPath(String providerPath) {
		this.providerPath = providerPath;
	}
	
	/**
	 * Gets the publisher.  
	 *
	 * @return String publisher
	 */
	public String getPublisher() {
		return publisher;
	}

	/**
	 * Sets the publisher.  
	 *
	 * @param publisher
	 *            String publisher
	 */
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	/**
	 * Gets the packageVersion.  
	 *
	 * @return String packageVersion
	 */
	public String getPackageVersion() {
		return packageVersion;
	}

	/**
	 * Sets the packageVersion.  
	 *
	 * @param packageVersion
	 *            String packageVersion
	 */
	public void setPackageVersion(String packageVersion) {
		this.packageVersion = packageVersion;
	}
	
	/**
	 * Gets the idata.   
	 *
	 * @return IData idata
	 */
	public IData getIdata() {

		IData providerIdata = IDataFactory.create();

		ValuesEmulator.put(providerIdata, "providerName", providerName);
		ValuesEmulator.put(providerIdata, "targetRuntime", cloudStreamsVer);
		// packageType must be set before this call, because a null type throws here.
		ValuesEmulator.put(providerIdata, "packageType", packageType.toString());		
		ValuesEmulator.put(providerIdata, "version", packageVersion);
		ValuesEmulator.put(providerIdata, "publisher", publisher);

		if (connectorInspectResultList != null && !connectorInspectResultList.isEmpty()) {

			// A TreeSet gives the connectors ConnectorComparator order instead of hash order.
			// Entries the comparator ranks as equal collapse into one.
			TreeSet<ConnectorInspectResult> sortedData = new TreeSet<ConnectorInspectResult>(new ConnectorComparator());

			sortedData.addAll(connectorInspectResultList);

			IData[] connectorIdataArray = new IData[sortedData.size()];

			int index = 0;
			for (ConnectorInspectResult result : sortedData) {
				connectorIdataArray[index] = result.getIdata();
				index++;
			}

			// When there are no connectors, the "connectors" key is left out rather than set to an
			// empty array.
			ValuesEmulator.put(providerIdata, "connectors", connectorIdataArray);
		}

		return providerIdata;
	}

	/**
	 * Adds the connectorResult.  
	 *
	 * @param connectorResult
	 *            ConnectorInspectResult connectorResult
	 */
	public void addConnectorResult(ConnectorInspectResult connectorResult) {
		this.connectorInspectResultList.add(connectorResult);
	}

	/**
	 * Adds the nameSpaces.  
	 *
	 * @param id
	 * 			 String id
	 * @param namespacesSet
	 *            Set&ltString&gt  namespacesSet
	 */
	public void addNamespaces(String id, Set<String> namespacesSet) {

		if (namespacesSet == null) {
			namespacesSet = new HashSet<String>();
		}

		if (namespaces == null) {
			namespaces = new HashMap<String, Set<String>>();
		}
		
		// A null set is stored as an empty one, so every id passed in ends up with an entry. A
		// repeated id merges into the set already stored for it.
		Set<String> nsSet = namespaces.get(id);
		
		if(nsSet == null){
				
			// Namespace doesn't exist. Create entry in HashMap and put ns list associated with connector ID
			namespaces.put(id,namespacesSet);				
		} else {
			
			nsSet.addAll(namespacesSet);
			namespaces.put(id, nsSet);
		}		
	}

	/**
	 * Adds the warning.  
	 *
	 * @param error
	 *            ErrorInfo  error
	 */
	public void addWarning(ErrorInfo error) {

		if (warnings == null) {
			warnings = new HashSet<ErrorInfo>();
		}
		warnings.add(error);
	}

	/**
	 * Gets the warnings idata.  
	 *
	 * @return IData idata
	 */
	public IData getWarningsIData() {

		IData idata = IDataFactory.create();

		// The "messages" key is left out when there are no warnings. Message order follows HashSet
		// iteration, not the order warnings were added.
		if (warnings != null && !warnings.isEmpty()) {

			String[] messages = new String[warnings.size()];

			int index = 0;
			for (ErrorInfo info : warnings) {
				messages[index] = info.getMessage();
				index++;
			}

			ValuesEmulator.put(idata, "messages", messages);
			return idata;
		}

		return idata;
	}
	
}
