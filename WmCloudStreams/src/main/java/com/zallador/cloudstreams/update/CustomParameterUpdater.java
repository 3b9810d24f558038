package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.AbstractInteractionMetadata;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.update.util.UpdateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Performs the custom parameter updates for Service Nodes.
 *
 */
final class CustomParameterUpdater {

	private final UpdateDelta delta;
	private final ServiceNodeModel serviceNodeModel;
	private final InteractionMetadata oldInteractionMetadata;
	private final InteractionMetadata newInteractionMetadata;
	private final String oldDocTypeNSPath;
	private final String newDocTypeNSPath;

	/**
	 * Creates an updater for the given delta.
	 *
	 * @param delta
	 *            providing the model and metadata with all update relevant
	 *            information, such as <b>oldParameters</b> and
	 *            <b>newParameters</b>, <b>oldNSPath</b>, <b>newNSPath</b>,
	 *            <b>force</b> parameter, <b>locale</b> etc.
	 */
	CustomParameterUpdater(UpdateDelta delta) {
		if (delta == null) {
			throw new NullPointerException("delta can not be null");
		}
		this.delta = delta;
		// The model, both metadata objects and both namespace paths are read from the delta once,
		// at construction.
		this.serviceNodeModel = this.delta.getServiceNodeModel();
		this.oldInteractionMetadata = this.delta.getOldInteractionMetadata();
		this.newInteractionMetadata = this.delta.getNewInteractionMetadata();
		this.oldDocTypeNSPath = this.delta.getOldDocTypeNSPath();
		this.newDocTypeNSPath = this.delta.getNewDocTypeNSPath();
	}

	/**
	 * Fixes document references, then checks and rectifies the custom parameters
	 * of the service node model against the new interaction metadata.
	 *
	 * @throws DetailedServiceException
	 *             if exception occurs during update
	 */
	public void update() throws DetailedServiceException {
		// The update runs only with a model and two AbstractInteractionMetadata instances.
		// Otherwise, including when either metadata is null, nothing changes.
		if ((this.serviceNodeModel != null) && (this.oldInteractionMetadata instanceof AbstractInteractionMetadata)
				&& (this.newInteractionMetadata instanceof AbstractInteractionMetadata)) {
			CustomParameter[] omp = null;
			Collection<CustomParameter> ompl = ((AbstractInteractionMetadata) this.oldInteractionMetadata)
					.getParameters();
			if (ompl != null) {
				// A null parameter collection becomes a null array, which every helper treats like
				// an empty one.
				omp = ompl.toArray(new CustomParameter[ompl.size()]);
			}

			CustomParameter[] nmp = null;
			Collection<CustomParameter> nmpl = ((AbstractInteractionMetadata) this.newInteractionMetadata)
					.getParameters();
			if (nmpl != null) {
				nmp = nmpl.toArray(new CustomParameter[nmpl.size()]);
			}

			Map<String, CustomParameter> pristineParameters = new HashMap<String, CustomParameter>();

			/* fix document references of parameters, if needed */
			if (this.delta.areDocTypeNSPathsDifferent()) {
				// References are rewritten before the check so that the model's Record references
				// carry the new namespace path and can equal the new metadata's. This also fills
				// pristineParameters for the check, and it runs even under force.
				fixParametersDocumentRef(this.serviceNodeModel.getCustomParameters(), pristineParameters);
			}
			/* first do a cursory check, then actual rectification of parameters */
			if (!this.delta.isForce()) {
				// The check runs before rectification so that a mismatch throws before
				// rectifyParameters changes any model parameter. Force skips only this check.
				checkMissingParameters(this.serviceNodeModel.getCustomParameters(), nmp, pristineParameters);
			}
			CustomParameter[] rectifiedParameters = rectifyParameters(this.serviceNodeModel.getCustomParameters(), omp,
					nmp);
			// This sets a new array, but parameters taken over from the model were already changed
			// in place, including their rewritten references.
			this.serviceNodeModel.setCustomParameters(rectifiedParameters);
		}
	}

	/**
	 * Fixes the document references of any of the custom parameters that are record
	 * data types with the new document type namespace path.
	 *
	 * @param modelParameters
	 *            array of parameters of model
	 * @param pristineParameters
	 *            map of "pristine" parameters, with document reference as key,
	 *            and the actual pristine parameter as value
	 */
	private void fixParametersDocumentRef(CustomParameter[] modelParameters,
			Map<String, CustomParameter> pristineParameters) {
		// Both paths must be non-null. Otherwise no reference is rewritten and the map stays
		// empty.
		if ((this.oldDocTypeNSPath != null) && (this.newDocTypeNSPath != null) && (modelParameters != null)
				&& (modelParameters.length > 0)) {
			for (CustomParameter modelParameter : modelParameters) {
				if (modelParameter != null) {
					String type = modelParameter.getType();
					if ((type != null) && (!"CUSTOM".equalsIgnoreCase(type))) {
						String dataType = modelParameter.getDataType();
						// Only non-CUSTOM Record parameters with a non-blank reference are
						// rewritten.
						if ((dataType != null) && dataType.equals("Record")) {
							String documentRef = modelParameter.getDocumentRef();
							if (!StringUtil.isNullEmptyOrBlankString(documentRef)) {
								// cp is built from the model parameter's IData before the
								// reference is rewritten. It is stored under the rewritten
								// reference, the key checkMissingParameters looks up.
								CustomParameter cp = new CustomParameter();
								cp.setIData(modelParameter.getIData());
								/* replace old ns path with new one */
								documentRef = documentRef.replace(this.oldDocTypeNSPath, this.newDocTypeNSPath);
								// String.replace is literal and replaces every occurrence. With
								// old path "a.old" and new path "a.new", "a.old:Doc" becomes
								// "a.new:Doc". A reference without the old path stays as is and is
								// still entered in the map.
								modelParameter.setDocumentRef(documentRef);
								// A later parameter with the same rewritten reference replaces the
								// earlier entry.
								pristineParameters.put(documentRef, cp);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Checks all parameters for missing parameters, as new parameters are not
	 * relevant.
	 *
	 * @param modelParameters
	 *            array of custom parameters of model
	 * @param newMetadataParameters
	 *            array of custom parameters of new metadata
	 * @param pristineParameters
	 *            map of "pristine" parameters, with document reference as key, and
	 *            the actual pristine parameter as value
	 * @throws DetailedServiceException
	 *             if exception occurs during access
	 */
	private void checkMissingParameters(CustomParameter[] modelParameters, CustomParameter[] newMetadataParameters,
			Map<String, CustomParameter> pristineParameters) throws DetailedServiceException {
		// With no model parameters or no new metadata parameters nothing is checked, so this check
		// never rejects an empty new metadata.
		if (modelParameters != null && modelParameters.length > 0 && newMetadataParameters != null
				&& newMetadataParameters.length > 0) {
			for (CustomParameter modelParameter : modelParameters) {
				if (modelParameter != null) {
					String name = modelParameter.getName();
					String type = modelParameter.getType();
					String dataType = modelParameter.getDataType();
					String documentRef = modelParameter.getDocumentRef();
					// Only typed, non-CUSTOM parameters must exist in the new metadata. CUSTOM is
					// matched ignoring case, while the type itself must match exactly.
					if ((type != null) && (!"CUSTOM".equalsIgnoreCase(type))) {
						CustomParameter parameter = findParameter(name, newMetadataParameters);
						if (parameter == null) {
							throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
									.newMessage("0503.0349", new String[] { name })
									.getMessage(this.delta.getLocale()));
						}
						String newType = parameter.getType();
						if (!type.equals(newType)) {
							throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
									.newMessage("0503.0350", new String[] { name, type, newType })
									.getMessage(this.delta.getLocale()));
						}
						// A null data type skips both the data type and the document reference
						// checks.
						if (dataType != null) {
							String newDataType = parameter.getDataType();
							if (!dataType.equals(newDataType)) {
								throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
										.newMessage("0503.0351", new String[] { name, dataType, newDataType })
										.getMessage(this.delta.getLocale()));
							}
							// The model reference seen here has already been rewritten when the
							// namespace paths differ.
							if (dataType.equals("Record") && (documentRef != null)) {
								String newDocumentRef = parameter.getDocumentRef();
								if (!documentRef.equals(newDocumentRef)) {
									throw new DetailedServiceException(
											ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
													.newMessage("0503.0352",
															new String[] { name, documentRef, newDocumentRef })
													.getMessage(this.delta.getLocale()));
								}

								/* move on to next check (fixed check) */
								CustomParameter pristineParameter = pristineParameters.get(documentRef);
								// An entry exists only for references rewritten by
								// fixParametersDocumentRef, keyed by the new reference.
								if (pristineParameter != null) {
									UpdateUtil.compareRecords(pristineParameter.getDocumentRef(), documentRef);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rectifies all parameters of the model to match the new metadata and return an
	 * appropriate array of the parameters. If the parameter is fixed, the default
	 * value of the new metadata is used.
	 *
	 * @param modelParameters
	 *            array of custom parameters of model
	 * @param oldMetadataParameters
	 *            array of custom parameters of old metadata
	 * @param newMetadataParameters
	 *            array of custom parameters of new metadata
	 * @return an array of rectified model parameters
	 */
	private CustomParameter[] rectifyParameters(CustomParameter[] modelParameters,
			CustomParameter[] oldMetadataParameters, CustomParameter[] newMetadataParameters) {
		// Result order: parameters of the new metadata in their order, then CUSTOM model
		// parameters not among them. Non-CUSTOM model parameters missing from the new metadata are
		// dropped.
		List<CustomParameter> parameterList = new ArrayList<CustomParameter>();

		if (newMetadataParameters != null && newMetadataParameters.length > 0) {
			/* received parameters */
			for (CustomParameter newMetadataParameter : newMetadataParameters) {
				if (newMetadataParameter != null) {
					String name = newMetadataParameter.getName();
					boolean isRequired = newMetadataParameter.isRequired();
					boolean isActive = newMetadataParameter.isActive();
					boolean isFixed = newMetadataParameter.isFixed();
					String defaultValue = newMetadataParameter.getDefaultValue();
					CustomParameter modelParameter = findParameter(name, modelParameters);
					// A parameter unknown to the model is added as the new metadata's own object.
					if (modelParameter == null) {
						/* newly received parameter */
						parameterList.add(newMetadataParameter);
					} else {
						/* check whether required is true, then you need to handle active */
						if (isRequired) {
							// Required forces active, overriding any choice the user made.
							modelParameter.setRequired(true);
							modelParameter.setActive(true);
						} else {
							modelParameter.setRequired(false);
							// If the user toggled active relative to the old metadata, the model's
							// flag is kept. Otherwise the new metadata's value wins.
							boolean userActivated = hasUserActivatedParameter(modelParameter, oldMetadataParameters);
							if (!userActivated) {
								modelParameter.setActive(isActive);
							}
						}
						/*
						 * check whether fixed is true, then you need to handle default value, otherwise
						 * it's normal
						 */
						if (isFixed) {
							// A fixed parameter always takes the new default, even a null one.
							modelParameter.setFixed(true);
							modelParameter.setDefaultValue(defaultValue);
						} else {
							modelParameter.setFixed(false);
							String oldDefaultValue = modelParameter.getDefaultValue();
							// A non-fixed parameter keeps the model's default and only gets a
							// missing one filled in.
							if (oldDefaultValue == null && defaultValue != null) {
								modelParameter.setDefaultValue(defaultValue);
							}
						}
						parameterList.add(modelParameter);
					}
				}
			}
		}
		if ((modelParameters != null) && (modelParameters.length > 0)) {
			/*
			 * custom parameter type is only handled here, as standard parameters are not
			 * part of model but are rectified from newParameters
			 */
			CustomParameter[] processedParameters = parameterList.toArray(new CustomParameter[parameterList.size()]);
			// Lookups use the snapshot of the first pass, so CUSTOM parameters appended in this
			// loop are not found again. Two model CUSTOM parameters with the same name that is not
			// in the new metadata are therefore both appended.
			for (CustomParameter modelParameter : modelParameters) {
				if (modelParameter != null) {
					String name = modelParameter.getName();
					String type = modelParameter.getType();
					if (!StringUtil.isNullEmptyOrBlankString(type)
							&& type.equalsIgnoreCase("CUSTOM")) {
						CustomParameter parameter = findParameter(name, processedParameters);
						if (parameter != null) {
							// For a non-fixed match, a missing default is filled from the model.
							// Fixed matches keep the new metadata's default.
							if (!parameter.isFixed()) {
								/*
								 * retain default value from model, so no need to handle required and active
								 */
								String customDefaultValue = modelParameter.getDefaultValue();
								String defaultValue = parameter.getDefaultValue();
								if (defaultValue == null && customDefaultValue != null) {
									parameter.setDefaultValue(customDefaultValue);
								}
							}
						} else {
							/* custom parameter */
							parameterList.add(modelParameter);
						}
					}
				}
			}
		}
		return parameterList.toArray(new CustomParameter[parameterList.size()]);
	}

	/**
	 * Finds a custom parameter with the given name in the given array of custom
	 * parameters.
	 *
	 * @param name
	 *            name of the parameter searched for
	 * @param parameters
	 *            array of parameters, where the search is performed on
	 * @return the found parameter, or null if not found
	 */
	private CustomParameter findParameter(String name, CustomParameter[] parameters) {
		if ((name != null) && (parameters != null) && (parameters.length > 0)) {
			for (CustomParameter parameter : parameters) {
				// Names match exactly and case-sensitively. The first match wins, and null entries
				// are skipped.
				if ((parameter != null) && name.equals(parameter.getName())) {
					return parameter;
				}
			}
		}
		return null;
	}

	/**
	 * Retrieves information on whether the user activated the parameter, based on
	 * comparing with the old metadata, this information is needed to determine if
	 * the newly received parameter should be active or not, as the user must mean
	 * something by changing it.
	 *
	 * @param modelParameter
	 *            the parameter defined in the model
	 * @param metadataParameters
	 *            array of custom parameters of old metadata
	 * @return true if the user shows interest in this parameter by changing active,
	 *         false otherwise
	 */
	private boolean hasUserActivatedParameter(CustomParameter modelParameter, CustomParameter[] metadataParameters) {
		if ((modelParameter != null) && (metadataParameters != null) && (metadataParameters.length > 0)) {
			CustomParameter parameter = findParameter(modelParameter.getName(), metadataParameters);
			if (parameter != null) {
				// True when the active flag differs between the old metadata and the model. For
				// example, old false and model true means the user switched it on. A parameter
				// absent from the old metadata counts as not activated.
				if ((parameter.isActive() && !modelParameter.isActive())
						|| (!parameter.isActive() && modelParameter.isActive())) {
					return true;
				}
			}
		}
		return false;
	}
}
