/*
 * Maps consumer application data between IData pipelines keyed with "med:" names and the update,
 * remove and response models. The reading methods look up the med:consumerApplications container
 * on the given cursor, take one array of entries from it and append one request per entry to a
 * list the caller supplies. The replace variant also asks ConsumerManager for the applications
 * held now. Writing builds one returnInfo record per response under med:consumerResponses. Every
 * cursor the class opens is destroyed in a finally block; cursors passed in are left open.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;

/**
 * Converts the consumer application part of the simple "med:" payload to and from the consumer
 * application update and remove models.
 *
 * <pre>
 * med:consumerApplications
 *    med:consumerUpdateInfo[]  (update) / med:consumerRemoveInfo[] (remove) / med:consumerReplaceInfo[] (replace)
 *       med:name, med:key, med:description, med:version, med:createdDate, med:modifiedDate,
 *       med:certificate, med:ipAddresses[], med:identificationTokens[]
 * med:consumerResponses
 *    med:returnInfo[]
 *       med:name, med:key, med:statusCode, med:statusMessage
 * </pre>
 */
public class ConsumerAppsSimplePayloadConverter {

	/**
	 * Same instance as DeploymentPayload's logger, so the log keys resolve against its bundle.
	 */
	static final PGLoggingResources LOG_RES = DeploymentPayload.LOG_RES;

	protected static final String KEY_PREFIX = "med:";
	protected static final String CAS_KEY = KEY_PREFIX + "consumerApplications",
			CA_UPDATE_KEY = KEY_PREFIX + "consumerUpdateInfo", CA_REMOVE_KEY = KEY_PREFIX + "consumerRemoveInfo",
			CA_REPLACE_KEY = KEY_PREFIX + "consumerReplaceInfo", NAME_KEY = KEY_PREFIX + "name",
			KEY_KEY = KEY_PREFIX + "key", DESC_KEY = KEY_PREFIX + "description", VERSION_KEY = KEY_PREFIX + "version",
			CREATED_KEY = KEY_PREFIX + "createdDate", MODIFIED_KEY = KEY_PREFIX + "modifiedDate",
			CERT_KEY = KEY_PREFIX + "certificate", IP_KEY = KEY_PREFIX + "ipAddresses",
			TOKENS_KEY = KEY_PREFIX + "identificationTokens", RESP_OUT_KEY = KEY_PREFIX + "consumerResponses",
			ONE_RESP_KEY = KEY_PREFIX + "returnInfo", STATUS_CODE_KEY = KEY_PREFIX + "statusCode",
			STATUS_MSG_KEY = KEY_PREFIX + "statusMessage";

	private ConsumerAppsSimplePayloadConverter() {
	}

	/**
	 * Entries are appended in array order; an entry without a name or key throws
	 * IllegalArgumentException, and the entries added before it stay in the list.
	 */
	public static void iDataToUpdateRequests(IDataCursor inCursor, List<ConsumerApplicationUpdateInput> inTarget)
			throws DatatypeConfigurationException {
		for (IData d : entries(inCursor, CA_UPDATE_KEY)) {
			inTarget.add(toUpdateRequest(d));
		}
	}

	public static void iDataToRemoveRequests(IDataCursor inCursor, List<ConsumerApplicationRemoveInput> inTarget) {
		for (IData d : entries(inCursor, CA_REMOVE_KEY)) {
			IDataCursor c = d.getCursor();
			try {
				// Remove entries are not validated; a missing name or key becomes null in the
				// request.
				inTarget.add(removeRequest(IDataUtil.getString(c, NAME_KEY), IDataUtil.getString(c, KEY_KEY)));
			} finally {
				c.destroy();
			}
		}
	}

	/**
	 * Every listed application becomes a replacing update; every application held now and not
	 * listed becomes a removal. A present container with no entries removes all applications.
	 */
	public static void iDataToReplaceRequests(IDataCursor inCursor, List<ConsumerApplicationUpdateInput> inUpdateTarget,
			List<ConsumerApplicationRemoveInput> inRemoveTarget) throws DatatypeConfigurationException {
		// An absent container means no replace was asked for; without this check the empty listed
		// set below would turn every held application into a removal.
		if (IDataUtil.getIData(inCursor, CAS_KEY) == null) {
			return;
		}
		Set<String> listed = new HashSet<String>();
		for (IData d : entries(inCursor, CA_REPLACE_KEY)) {
			ConsumerApplicationUpdateInput req = toUpdateRequest(d);
			req.setReplacing(true);
			// Names are matched exactly, so a held consumer whose name differs only in case is
			// removed.
			listed.add(req.getName());
			inUpdateTarget.add(req);
		}
		// Example: held A, B, C and listed A, D gives updates for A and D and removals for B and
		// C.
		for (Consumer c : ConsumerManager.getInstance().getAllConsumers()) {
			if (!listed.contains(c.getName())) {
				inRemoveTarget.add(removeRequest(c.getName(), c.getKey()));
			}
		}
	}

	public static void responsesToIData(Collection<ConsumerApplicationUpdateResponse> inUpdateResponses,
			Collection<ConsumerApplicationRemoveResponse> inRemoveResponses, IDataCursor inCursor) {
		List<IData> datas = new ArrayList<IData>();
		// Update responses come first, then removal responses, each in its collection's iteration
		// order.
		for (ConsumerApplicationUpdateResponse r : inUpdateResponses) {
			datas.add(response(r.getName(), r.getKey(), r.getStatusCode(), r.getStatusMessage()));
		}
		for (ConsumerApplicationRemoveResponse r : inRemoveResponses) {
			datas.add(response(r.getName(), r.getKey(), r.getStatusCode(), r.getStatusMessage()));
		}
		IData out = IDataFactory.create();
		IDataCursor c = out.getCursor();
		try {
			// The array is inserted even when it is empty, so the output always has a returnInfo
			// key.
			c.insertAfter(ONE_RESP_KEY, datas.toArray(new IData[datas.size()]));
		} finally {
			c.destroy();
		}
		// insertAfter adds a new entry after the cursor's current position; it does not overwrite
		// an existing key.
		inCursor.insertAfter(RESP_OUT_KEY, out);
	}

	private static IData[] entries(IDataCursor inCursor, String inArrayKey) {
		IData cas = IDataUtil.getIData(inCursor, CAS_KEY);
		// A missing container is logged at debug level and treated as having no entries.
		if (cas == null) {
			LOG_RES.logger().debug("0050.0525");
			return new IData[0];
		}
		IDataCursor c = cas.getCursor();
		try {
			IData[] arr = IDataUtil.getIDataArray(c, inArrayKey);
			// A missing array likewise gives an empty result rather than null.
			return (arr == null) ? new IData[0] : arr;
		} finally {
			c.destroy();
		}
	}

	private static ConsumerApplicationUpdateInput toUpdateRequest(IData inData) throws DatatypeConfigurationException {
		ConsumerApplicationUpdateInput req = new ConsumerApplicationUpdateInput();
		IDataCursor c = inData.getCursor();
		try {
			req.setName(IDataUtil.getString(c, NAME_KEY));
			req.setKey(IDataUtil.getString(c, KEY_KEY));
			// Name and key are required; the exception text names the two keys.
			if (req.getName() == null || req.getKey() == null) {
				throw new IllegalArgumentException(NAME_KEY + "/" + KEY_KEY);
			}
			req.setDescription(IDataUtil.getString(c, DESC_KEY));
			req.setVersion(IDataUtil.getString(c, VERSION_KEY));
			// Both dates are passed to ScaDeploymentPayload.stringToCalendar even when absent, so
			// a null string can reach that call.
			req.setCreated(ScaDeploymentPayload.stringToCalendar(IDataUtil.getString(c, CREATED_KEY)));
			req.setModified(ScaDeploymentPayload.stringToCalendar(IDataUtil.getString(c, MODIFIED_KEY)));
			req.setCertificateString(IDataUtil.getString(c, CERT_KEY));
			String[] ips = IDataUtil.getStringArray(c, IP_KEY);
			if (ips != null) {
				// The array is copied into a new ArrayList, so the request can be changed without
				// touching the pipeline's array.
				req.setIpAddresses(new ArrayList<String>(Arrays.asList(ips)));
			}
			String[] tokens = IDataUtil.getStringArray(c, TOKENS_KEY);
			if (tokens != null) {
				req.setIdentificationTokens(new ArrayList<String>(Arrays.asList(tokens)));
			}
		} finally {
			c.destroy();
		}
		return req;
	}

	private static ConsumerApplicationRemoveInput removeRequest(String name, String key) {
		ConsumerApplicationRemoveInput req = new ConsumerApplicationRemoveInput();
		req.setName(name);
		req.setKey(key);
		return req;
	}

	private static IData response(String name, String key, String code, String msg) {
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		try {
			c.insertAfter(NAME_KEY, name);
			c.insertAfter(KEY_KEY, key);
			c.insertAfter(STATUS_CODE_KEY, code);
			c.insertAfter(STATUS_MSG_KEY, msg);
		} finally {
			c.destroy();
		}
		return d;
	}
}
