/*
 * Builds and caches hidden client-side Axis2 services for each combination of addressing, reliable
 * messaging and security flags, and hands out the callback receiver that their operations reply
 * to. getAnonymousService picks a name from the flags and looks it up in the configuration. Only
 * when the name is absent does it build the service and engage the matching modules. The receiver
 * is made once per Axis2 configuration and kept in a weak map, so all anonymous services of one
 * configuration share it. Both public methods are synchronized on the class, so concurrent lookups
 * and creations do not interleave.
 */
package com.zallador.pg.axis2;

import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.exceptions.PGException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.AxisServiceGroup;
import org.apache.axis2.description.OutInAxisOperation;
import org.apache.axis2.description.OutOnlyAxisOperation;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.synapse.ServerContextInformation;
import org.apache.synapse.SynapseConstants;

/**
 * The anonymous Axis2 services through which the gateway sends messages to endpoints: one
 * service for each combination of WS-Addressing, WS-ReliableMessaging and WS-Security, each with
 * an out-in and an out-only operation whose replies go to the gateway's callback receiver.
 */
public class PGAnonymousServiceFactory {

	/**
	 * One name per flag combination; each string is also the service's key in the Axis2
	 * configuration and its service group name.
	 */
	static final String NONE = "__PG_ANON_NONE__";
	static final String ADDR_ONLY = "__PG_ANON_ADDR_ONLY__";
	static final String SEC_ONLY = "__PG_ANON_SEC_ONLY__";
	static final String RM_AND_ADDR = "__PG_ANON_RM_AND_ADDR__";
	static final String SEC_AND_ADDR = "__PG_ANON_SEC_AND_ADDR__";
	static final String RM_SEC_AND_ADDR = "__PG_ANON_RM_SEC_AND_ADDR__";

	public static final String OUT_IN_OPERATION = "anonOutInOp";
	public static final String OUT_ONLY_OPERATION = "anonOutonlyOp";

	/**
	 * Lets isAnonymousService tell these generated services from deployed ones by name alone.
	 */
	private static final Set<String> NAMES = new HashSet<String>(
			Arrays.asList(NONE, ADDR_ONLY, SEC_ONLY, RM_AND_ADDR, SEC_AND_ADDR, RM_SEC_AND_ADDR));

	/**
	 * Weak keys let an entry go once its Axis2 configuration is no longer referenced elsewhere; a
	 * null configuration is also a valid key here.
	 */
	private static final Map<AxisConfiguration, PGSynapseCallbackReceiver> RECEIVERS =
			new WeakHashMap<AxisConfiguration, PGSynapseCallbackReceiver>();

	private PGAnonymousServiceFactory() {
	}

	public static boolean isAnonymousService(String serviceName) {
		return serviceName != null && NAMES.contains(serviceName);
	}

	public static synchronized AxisService getAnonymousService(PGConfiguration pgCfg, AxisConfiguration axisCfg,
			boolean wsAddressingOn, boolean wsRMOn, boolean wsSecOn) {
		String name;
		// Reliable messaging always gets an addressing name, so the addressing flag is not
		// consulted in this branch: RM on and security off gives RM_AND_ADDR either way, while RM
		// and addressing off with security on gives SEC_ONLY.
		if (wsRMOn) {
			name = wsSecOn ? RM_SEC_AND_ADDR : RM_AND_ADDR;
		} else if (wsSecOn) {
			name = wsAddressingOn ? SEC_AND_ADDR : SEC_ONLY;
		} else {
			name = wsAddressingOn ? ADDR_ONLY : NONE;
		}
		try {
			AxisService service = axisCfg.getService(name);
			// Modules are engaged only when the service is first built; a service already
			// registered under the name is returned unchanged.
			if (service == null) {
				service = createAnonymousService(pgCfg, axisCfg, name);
				if (wsAddressingOn || wsRMOn || SEC_AND_ADDR.equals(name)) {
					engage(service, axisCfg, SynapseConstants.ADDRESSING_MODULE_NAME);
				}
				if (wsSecOn) {
					engage(service, axisCfg, SynapseConstants.SECURITY_MODULE_NAME);
				}
				if (wsRMOn) {
					engage(service, axisCfg, SynapseConstants.RM_MODULE_NAME);
				}
			}
			return service;
		} catch (AxisFault af) {
			throw new PGException(PGAnonymousServiceFactory.class, af, "0050.0049", name, af.getMessage());
		}
	}

	private static AxisService createAnonymousService(PGConfiguration pgCfg, AxisConfiguration axisCfg, String name)
			throws AxisFault {
		PGSynapseCallbackReceiver receiver = getCallbackReceiver(pgCfg, axisCfg);
		AxisService service = new AxisService(name);
		AxisOperation outIn = new OutInAxisOperation(new QName(OUT_IN_OPERATION));
		outIn.setMessageReceiver(receiver);
		outIn.setSoapAction("");
		service.addOperation(outIn);
		AxisOperation outOnly = new OutOnlyAxisOperation(new QName(OUT_ONLY_OPERATION));
		outOnly.setMessageReceiver(receiver);
		outOnly.setSoapAction("");
		service.addOperation(outOnly);
		// Registering the group adds the service to the configuration, which is what lets later
		// getService calls find it instead of building it again.
		AxisServiceGroup group = new AxisServiceGroup(axisCfg);
		group.setServiceGroupName(name);
		group.addParameter("hiddenService", "true");
		group.addService(service);
		axisCfg.addServiceGroup(group);
		service.setClientSide(true);
		return service;
	}

	private static void engage(AxisService service, AxisConfiguration axisCfg, String moduleName) throws AxisFault {
		AxisModule module = axisCfg.getModule(moduleName);
		// A module not deployed in the configuration is skipped without error, so the service is
		// built with fewer modules.
		if (module != null) {
			service.engageModule(module, axisCfg);
		}
	}

	/**
	 * The receiver of the replies to messages sent through the anonymous services of the given
	 * Axis2 configuration; created once for it.
	 */
	public static synchronized PGSynapseCallbackReceiver getCallbackReceiver(PGConfiguration pgCfg,
			AxisConfiguration axisCfg) {
		PGSynapseCallbackReceiver receiver = RECEIVERS.get(axisCfg);
		if (receiver == null) {
			// Anything other than a ServerContextInformation, or a null configuration, gives the
			// receiver null context instead.
			Object ctxInfo = (axisCfg == null) ? null
					: axisCfg.getParameterValue(SynapseConstants.SYNAPSE_SERVER_CTX_INFO);
			receiver = new PGSynapseCallbackReceiver(pgCfg,
					ctxInfo instanceof ServerContextInformation ? (ServerContextInformation) ctxInfo : null);
			RECEIVERS.put(axisCfg, receiver);
		}
		return receiver;
	}
}
