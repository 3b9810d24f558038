package com.zallador.cloudstreams.config;

import com.zallador.cloudstreams.conn.impl.azure.SignedResourceTypePermissions;
import com.zallador.cloudstreams.conn.impl.azure.SignedResourceTypes;
import com.zallador.cloudstreams.conn.impl.azure.SignedServiceTypes;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.Arrays;

/**
 * The allowed values of the Azure SAS connection fields (the dynamicValues services of
 * AzureServiceSASConfig, AzureSASAuthConfig and AzureAccountSASConfig, specification
 * cloudstreams.azure.sas.specs:allowedValuesSpecEx): each returns "values", records with the
 * code the SAS token generation takes as name and its label as displayName.
 */
public class AzureSASUtils {

	/** The signed resource codes that generateServiceSASToken builds a service SAS for. */
	public static void signedResource(IData pipeline) {
		putValues(pipeline, new String[][] { { "b", "Blob" }, { "c", "Container" }, { "q", "Queue" },
				{ "t", "Table" }, { "f", "File" }, { "s", "Share" } });
	}

	public static void signedPermissions(IData pipeline) {
		putValues(pipeline, Arrays.stream(SignedResourceTypePermissions.values()).map(v -> new String[] { v.name(), v.getDisplayName() })
				.toArray(String[][]::new));
	}

	public static void signedServiceTypes(IData pipeline) {
		putValues(pipeline, Arrays.stream(SignedServiceTypes.values()).map(v -> new String[] { v.name(), v.getDisplayName() })
				.toArray(String[][]::new));
	}

	public static void signedResourceTypes(IData pipeline) {
		putValues(pipeline, Arrays.stream(SignedResourceTypes.values()).map(v -> new String[] { v.name(), v.getDisplayName() })
				.toArray(String[][]::new));
	}

	private static void putValues(IData pipeline, String[][] namesAndLabels) {
		IData[] values = new IData[namesAndLabels.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = IDataFactory.create();
			ValuesEmulator.put(values[i], "name", namesAndLabels[i][0]);
			ValuesEmulator.put(values[i], "displayName", namesAndLabels[i][1]);
		}
		ValuesEmulator.put(pipeline, "values", values);
	}
}
