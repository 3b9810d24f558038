/*
 * Decides whether two versions of a REST resource definition differ, using the result as a yes/no
 * signal rather than an ordering. After the shared null check it compares mappings, parameters,
 * request, responses, auth, method, parts, path, description and display name in that order, and
 * returns at the first difference. Mappings, parameters, request, responses and parts are
 * delegated to their own comparators, whose nonzero result is passed through unchanged. The plain
 * String fields are checked with doBasicCompare, and any difference there is reported as -1.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import com.zallador.cloudstreams.ctk.dev.api.impl.interaction.RESTResourceData;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.ParameterType;
import com.zallador.cloudstreams.metadata.handler.model.PartType;
import com.zallador.cloudstreams.metadata.handler.model.RESTRequestType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;

import java.util.Comparator;
import java.util.List;

public class RESTResourceDataComparator implements Comparator<RESTResourceData> {
	public RESTResourceDataComparator() { }

	@Override
	public int compare(RESTResourceData newRestResourceData, RESTResourceData oldRestResourceData) {
		// Returns -1 when exactly one side is null; when both are null the block below is skipped
		// and 0 is returned.
		if(CommonRestResourceComparatorUtil.doBasicCompare(newRestResourceData, oldRestResourceData) != 0)
			return -1;

		if(newRestResourceData != null && oldRestResourceData != null) {
			// Compare two Mappings
			List<MapType> newRestResourceMappings = newRestResourceData.getMappings();
			List<MapType> oldRestResourceMappings = oldRestResourceData.getMappings();

			RESTResourceMappingsComparator mappingsComparator = new RESTResourceMappingsComparator();
			int mappingsDiffResult = mappingsComparator.compare(newRestResourceMappings, oldRestResourceMappings); 

			if(mappingsDiffResult != 0)
				return mappingsDiffResult;

			// Compare parameters
			List<ParameterType> newRestResourceParameters = newRestResourceData.getParameters();
			List<ParameterType> oldRestResourceParameters = oldRestResourceData.getParameters();

			RESTResourceParameterComparator parametersComparator = new RESTResourceParameterComparator();
			int parametersDiffResult = parametersComparator.compare(newRestResourceParameters, oldRestResourceParameters); 

			if(parametersDiffResult != 0)
				return parametersDiffResult;

			// Compare request
			RESTRequestType newRestResourceRequest = newRestResourceData.getRequest();
			RESTRequestType oldRestResourceRequest = oldRestResourceData.getRequest();
			RESTResourceRequestComparator requestComparator = new RESTResourceRequestComparator();
			int requestDiffResult = requestComparator.compare(newRestResourceRequest, oldRestResourceRequest);

			if(requestDiffResult != 0)
				return requestDiffResult;

			// Compare response
			List<RESTResponseType> newRestResourceResponses = newRestResourceData.getResponses();
			List<RESTResponseType> oldRestResourceResponses = oldRestResourceData.getResponses();
			RESTResourceResponseComparator responseComparator = new RESTResourceResponseComparator();
			int responseDiffResult = responseComparator.compare(newRestResourceResponses, oldRestResourceResponses);

			if(responseDiffResult != 0)
				return responseDiffResult;

			// Compare All Auth Settings
			String newRestResourceAuth = newRestResourceData.getAuth();
			String oldRestResourceAuth = oldRestResourceData.getAuth();

			// doBasicCompare may return a positive String.compareTo value, for example 1 for "b"
			// against "a". It is turned into -1 here so every detected difference looks the same
			// to the caller.
			if(CommonRestResourceComparatorUtil.doBasicCompare(newRestResourceAuth, oldRestResourceAuth) != 0)
				return -1;

			// Compare Basic Settings
			String newRestResourceMethod = newRestResourceData.getMethod();
			String oldRestResourceMethod = oldRestResourceData.getMethod();

			// A differing method, including a method present on only one side, returns -1.
			if(CommonRestResourceComparatorUtil.doBasicCompare(newRestResourceMethod, oldRestResourceMethod) != 0)
				return -1;

			// Compare parts
			List<PartType> newRestResourceParts = newRestResourceData.getParts();
			List<PartType> oldRestResourceParts = oldRestResourceData.getParts();

			RESTResourcePartsComparator partComparator = new RESTResourcePartsComparator();
			int partTypeDiffResult = partComparator.compare(newRestResourceParts, oldRestResourceParts); 

			if(partTypeDiffResult != 0)
				return partTypeDiffResult;

			// Compare Path, Description, Display Name
			String newRestResourcePath = newRestResourceData.getPath();
			String oldRestResourcePath = oldRestResourceData.getPath();

			// Path, description and display name are checked last, so when the structure also
			// changed, the structural comparators' result is the one returned.
			if(CommonRestResourceComparatorUtil.doBasicCompare(newRestResourcePath, oldRestResourcePath) != 0)
				return -1;


			String newRestResourceDescription = newRestResourceData.getDescription();
			String oldRestResourceDescription = oldRestResourceData.getDescription();

			if(CommonRestResourceComparatorUtil.doBasicCompare(newRestResourceDescription, oldRestResourceDescription) != 0)
				return -1;

			String newRestResourceDisplayName = newRestResourceData.getDisplayName();
			String oldRestResourceDisplayName = oldRestResourceData.getDisplayName();

			if(CommonRestResourceComparatorUtil.doBasicCompare(newRestResourceDisplayName, oldRestResourceDisplayName) != 0)
				return -1;
		}

		// Reached when both are null or every checked field matched.
		return 0;
	}

}
