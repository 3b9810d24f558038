package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

/**
 * Base for the manifest and connector inspectors. getInspector creates a new instance on every
 * call.
 */
public class Inspector {

	/**
	 * 
	 * Instantiates the inspector based on the input argument
	 * 
	 * @param type The type of the inspector, i.e. either a manifest or a connector inspector 
	 * @return instance of either ManifestInspector or ConnectorTypeInspector class
	 */
	public static Inspector getInspector(String type) {

		Inspector inspector = null;
		// An unknown type returns null, and a null type throws NullPointerException from the
		// string switch.
		switch(type){
		case "manifest" :
			inspector = new ManifestInspector();
			break;

		case "connector" :
			inspector = new ConnectorTypeInspector();
			break;
		}

		return inspector;
	}
	
	/**
	 * Checks whether the field is null or an empty string
	 *
	 * @param field
	 *            Inspect result info
	 * @return true value if field is null or empty
	 */
	public boolean nullAndEmptyCheck(String field) {
		if (field == null || field.isEmpty()) {
			return true;
		}
		return false;
	}
}
