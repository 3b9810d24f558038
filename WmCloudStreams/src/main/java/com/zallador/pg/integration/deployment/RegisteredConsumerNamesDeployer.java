/*
 * Update builds a new registration from the request, hands it to RegisteredConsumerNamesManager
 * and stores it. Remove looks up the current registration, works out the names left, and then
 * replaces or deletes it before storing. After storing, each path calls the namesChanged hook with
 * the registration that now applies, so subclasses can react. Each path ends in one of the two
 * createResponse overloads, which copy the request's service name and names and pick the status
 * code and message.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveResponse;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateResponse;

import java.util.LinkedHashSet;

/**
 * Applies requests to the consumer applications registered for services: an update sets the
 * registered names of a service, a removal takes names off it (all of them when it names none).
 * The registrations are stored after every change.
 */
public class RegisteredConsumerNamesDeployer {

	/**
	 * Every response carries one of these two codes. Update always gets the pass code. Remove gets
	 * the fail code only when the service has no registration.
	 */
	public static final String STATUS_PASS_CODE = "OK";
	public static final String STATUS_FAIL_CODE = "FAILED";

	public RegisteredConsumerNamesUpdateResponse update(RegisteredConsumerNamesUpdateInput inRequest) {
		RegisteredConsumerNames names = new RegisteredConsumerNames();
		names.setServiceName(inRequest.getServiceName());
		names.setModified(inRequest.getModified());
		// When the request's names are null, setConsumerNames is skipped and the registration
		// keeps its own default. Otherwise the names are copied into a LinkedHashSet, which keeps
		// their order, drops duplicates and stops later changes to the request from reaching the
		// registration.
		if (inRequest.getConsumerNames() != null) {
			names.setConsumerNames(new LinkedHashSet<String>(inRequest.getConsumerNames()));
		}
		RegisteredConsumerNamesManager mgr = RegisteredConsumerNamesManager.getInstance();
		mgr.addRegisteredConsumerNames(names);
		// Storing comes after addRegisteredConsumerNames so the stored registrations include this
		// update.
		mgr.storeRegisteredNames();
		// The hook gets the registration just built, with the removal flag false.
		namesChanged(names, false);
		return createResponse(inRequest, true, null);
	}

	public RegisteredConsumerNamesRemoveResponse remove(RegisteredConsumerNamesRemoveInput inRequest) {
		RegisteredConsumerNamesManager mgr = RegisteredConsumerNamesManager.getInstance();
		RegisteredConsumerNames current = mgr.lookupRegisteredNames(inRequest.getServiceName());
		// When nothing is registered for the service, this returns early: nothing is stored and
		// the hook is not called.
		if (current == null) {
			return createResponse(inRequest, false, "No consumer names are registered for " + inRequest.getServiceName());
		}
		RegisteredConsumerNames remaining = new RegisteredConsumerNames();
		remaining.setServiceName(current.getServiceName());
		remaining.setModified(current.getModified());
		// Example: current {a, b, c} and request {b} leave {a, c}, which replaces the
		// registration. A request for {a, b, c} leaves an empty set, so the registration is
		// deleted.
		if (inRequest.getConsumerNames() != null && !inRequest.getConsumerNames().isEmpty()) {
			// The names are copied so removeAll leaves the manager's current registration
			// untouched until it is replaced or deleted.
			remaining.setConsumerNames(new LinkedHashSet<String>(current.getConsumerNames()));
			remaining.getConsumerNames().removeAll(inRequest.getConsumerNames());
		}
		if (remaining.getConsumerNames().isEmpty()) {
			mgr.removeRegisteredConsumerNames(current.getServiceName());
		} else {
			mgr.addRegisteredConsumerNames(remaining);
		}
		mgr.storeRegisteredNames();
		// The hook gets the names left, which is an empty set when the registration was deleted,
		// with the removal flag true.
		namesChanged(remaining, true);
		return createResponse(inRequest, true, null);
	}

	/**
	 * Called after the registrations of a service changed; the names left are given.
	 */
	protected void namesChanged(RegisteredConsumerNames inNames, boolean inRemoval) {
	}

	/**
	 * The response shares the request's own names collection. A given message wins over the
	 * default "... updated" or "... not updated" text. A null request gives a response with no
	 * status set.
	 */
	public RegisteredConsumerNamesUpdateResponse createResponse(RegisteredConsumerNamesUpdateInput inRequest,
			boolean inSucceed, String inMsg) {
		RegisteredConsumerNamesUpdateResponse resp = new RegisteredConsumerNamesUpdateResponse();
		if (inRequest != null) {
			resp.setServiceName(inRequest.getServiceName());
			resp.setConsumerNames(inRequest.getConsumerNames());
			resp.setStatusCode(inSucceed ? STATUS_PASS_CODE : STATUS_FAIL_CODE);
			resp.setStatusMessage(inMsg != null ? inMsg
					: "Registered consumer names of " + inRequest.getServiceName()
							+ (inSucceed ? " updated" : " not updated"));
		}
		return resp;
	}

	/**
	 * This works like the update overload but uses "removed" and "not removed". The names echoed
	 * are the ones asked for, not the ones left.
	 */
	public RegisteredConsumerNamesRemoveResponse createResponse(RegisteredConsumerNamesRemoveInput inRequest,
			boolean inSucceed, String inMsg) {
		RegisteredConsumerNamesRemoveResponse resp = new RegisteredConsumerNamesRemoveResponse();
		if (inRequest != null) {
			resp.setServiceName(inRequest.getServiceName());
			resp.setConsumerNames(inRequest.getConsumerNames());
			resp.setStatusCode(inSucceed ? STATUS_PASS_CODE : STATUS_FAIL_CODE);
			resp.setStatusMessage(inMsg != null ? inMsg
					: "Registered consumer names of " + inRequest.getServiceName()
							+ (inSucceed ? " removed" : " not removed"));
		}
		return resp;
	}
}
