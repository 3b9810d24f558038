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
 * This carries out the update of the custom parameters.
 */
final class CustomParameterUpdater {

	private final UpdateDelta delta;

	private final ServiceNodeModel serviceNodeModel;

	private final InteractionMetadata oldInteractionMetadata;

	private final InteractionMetadata newInteractionMetadata;

	private final String oldDocTypeNSPath;

	private final String newDocTypeNSPath;

	CustomParameterUpdater(UpdateDelta delta) {
		if (delta == null) {
			throw new NullPointerException("delta can not be null");
		}
		this.delta = delta;
		this.serviceNodeModel = this.delta.getServiceNodeModel();
		this.oldInteractionMetadata = this.delta.getOldInteractionMetadata();
		this.newInteractionMetadata = this.delta.getNewInteractionMetadata();
		this.oldDocTypeNSPath = this.delta.getOldDocTypeNSPath();
		this.newDocTypeNSPath = this.delta.getNewDocTypeNSPath();
	}

	/**
	 * Carries out the update of custom parameters.
	 *
	 * @throws DetailedServiceException
	 */
	public void update() throws DetailedServiceException {
		//parameters are updated only when both old and new metadata are AbstractInteractionMetadata
		if ((this.serviceNodeModel != null) && (this.oldInteractionMetadata instanceof AbstractInteractionMetadata) && (this.newInteractionMetadata instanceof AbstractInteractionMetadata)) {
			// Parameter collections are copied into arrays; a null collection stays null, which
			// every helper below treats the same as an empty array.
			final Collection<CustomParameter> ompl = ((AbstractInteractionMetadata) this.oldInteractionMetadata).getParameters();
			final CustomParameter[] oldMetadataParameters = ompl != null ? ompl.toArray(new CustomParameter[ompl.size()]) : null;
			final Collection<CustomParameter> nmpl = ((AbstractInteractionMetadata) this.newInteractionMetadata).getParameters();
			final CustomParameter[] newMetadataParameters = nmpl != null ? nmpl.toArray(new CustomParameter[nmpl.size()]) : null;
			final Map<String, CustomParameter> pristineParameters = new HashMap<>();
			//fix documentRef of REST and SOAP parameters wrt namespace path
			if (this.delta.areDocTypeNSPathsDifferent()) {
				// This runs before checkMissingParameters so the DocumentRef comparison there
				// already sees the rewritten path, and so pristineParameters is filled before it
				// is read.
				fixParametersDocumentRef(this.serviceNodeModel.getCustomParameters(), pristineParameters);
			}

			// With force set, no parameter is validated and the update cannot fail here; the
			// rectified list is still applied.
			if (!this.delta.isForce()) {
				//check if old custom parameters, except CUSTOM type, have same type
				//if the model parameter's type is CUSTOM, then data type info isn't checked
				//if the parameter is missing, then fail the upgrade process
				checkMissingParameters(this.serviceNodeModel.getCustomParameters(), newMetadataParameters, pristineParameters);
			}
			//update custom parameters
			final CustomParameter[] rectifiedParameters = rectifyParameters(this.serviceNodeModel.getCustomParameters(), oldMetadataParameters, newMetadataParameters);
			// The model ends with the new metadata parameters in their order, followed by CUSTOM
			// model parameters not found there. Non-CUSTOM model parameters missing from the new
			// metadata are dropped.
			this.serviceNodeModel.setCustomParameters(rectifiedParameters);
		}
	}

	/**
	 * Record parameters refer to documents using the namespace path of the BusinessDocTypes. Therefore if the namespace path changes, then the
	 * DocumentRef of such parameters needs to be changed. This should be called only if old and new NS paths are different.
	 *
	 * @param modelParameters
	 * @param pristineParameters
	 */
	private void fixParametersDocumentRef(CustomParameter[] modelParameters, final Map<String, CustomParameter> pristineParameters) {
		//proceed fixing the DocumentRef only if old and new NS paths are set
		//and there are model parameters
		if ((this.oldDocTypeNSPath != null) && (this.newDocTypeNSPath != null) && (modelParameters != null) && (modelParameters.length > 0)) {
			// Parameters are changed in place, so the model already holds the rewritten refs when
			// the later steps read it again.
			for (CustomParameter modelParameter : modelParameters) {
				if (modelParameter != null) {
					final String type = modelParameter.getType();
					//skip if the type of the parameter is null (or) if the parameter is of CUSTOM type
					if ((type != null) && (!"CUSTOM".equals(type))) {
						final String dataType = modelParameter.getDataType();
						//replace the DocTypePath only if the data type of the parameter is Record
						if ((dataType != null) && (dataType.equals("Record"))) {
							String documentRef = modelParameter.getDocumentRef();
							//only a non-blank DocumentRef is rewritten
							if (!StringUtil.isNullEmptyOrBlankString(documentRef)) {
								//cache it in a temporary map for later use
								final CustomParameter cp = new CustomParameter();
								// The snapshot is taken before the DocumentRef is rewritten on the
								// next lines.
								cp.setIData(modelParameter.getIData());
								//replace the old path with the new one
								documentRef = documentRef.replace(this.oldDocTypeNSPath, this.newDocTypeNSPath);
								modelParameter.setDocumentRef(documentRef);
								// The key is the rewritten ref, which is the same value
								// checkMissingParameters later reads from the model and uses for
								// lookup.
								pristineParameters.put(documentRef, cp);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Verifies the parameters that are specified in the model parameters to be missing in the new metadata parameters. Likewise the verification also
	 * involved in verifying if the common parameters can be safe to update. Check if corresponding parameters are of same type. If the type is
	 * something other than CUSTOM, then it has to be of same data type too. If the data type is a Record, then check if the document refs are equal too.
	 *
	 * @param modelParameters
	 * @param newMetadataParameters
	 * @param pristineParameters
	 * @throws DetailedServiceException
	 */
	private void checkMissingParameters(CustomParameter[] modelParameters, final CustomParameter[] newMetadataParameters, final Map<String, CustomParameter> pristineParameters)
		throws DetailedServiceException {
		// If either array is null or empty, nothing is checked. This includes an empty new
		// metadata list, which therefore never reports a missing parameter.
		if ((modelParameters != null) && (modelParameters.length > 0) && (newMetadataParameters != null) && (newMetadataParameters.length > 0)) {
			for (CustomParameter modelParameter : modelParameters) {
				if (modelParameter != null) {
					final String name = modelParameter.getName();
					final String type = modelParameter.getType();
					final String dataType = modelParameter.getDataType();
					final String documentRef = modelParameter.getDocumentRef();
					//skip if the type of the parameter is null (or) if the parameter is of CUSTOM type
					if ((type != null) && (!"CUSTOM".equals(type))) {
						// Lookup is by exact name; the first match in the new metadata wins.
						final CustomParameter parameter = findParameter(name, newMetadataParameters);
						//check if the parameter exists in the new metadata
						if (parameter == null) {
							//missing
							//fail the update
							throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0349", new String[] {name}).getMessage(this.delta.getLocale()));
						}
						// A null type in the new parameter counts as a mismatch and fails the
						// update.
						final String newType = parameter.getType();
						//check whether the parameter is of same type
						if (!type.equals(newType)) {
							//type mismatch
							//fail the update
							throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0350", new String[] {name, type, newType}).getMessage(this
								.delta.getLocale()));
						}
						// A null data type on the model parameter skips both the data type and the
						// DocumentRef checks.
						if (dataType != null) {
							final String newDataType = parameter.getDataType();
							//check if the parameter is of same data type
							if (!dataType.equals(newDataType)) {
								//data type mismatch
								//fail the update
								throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0351", new String[] {name, dataType, newDataType}).getMessage(this
									.delta.getLocale()));
							}
							//if the data type is a Record, then check if the document refs are equal too
							if (dataType.equals("Record") && (documentRef != null)) {
								final String newDocumentRef = parameter.getDocumentRef();
								if (!documentRef.equals(newDocumentRef)) {
									//document refs does not match
									//fail the update
									throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0352", new String[] {name, documentRef, newDocumentRef}).getMessage(this
										.delta.getLocale()));
								}
								// An entry exists only when fixParametersDocumentRef ran in this
								// update and cached this ref.
								final CustomParameter pristineParameter = pristineParameters.get(documentRef);
								//if the pristine parameter exists, then compare the signature trees
								//if the parameters differs a lot, then exception will be thrown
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
	 * Merges the model parameters with the new metadata. Properties defined by the metadata
	 * (required, fixed, and activation unless the user changed it) come from the new metadata,
	 * while user-set defaults are kept. Matched model parameter objects are modified in place and
	 * reused.
	 */
	private CustomParameter[] rectifyParameters(CustomParameter[] modelParameters, final CustomParameter[] oldMetadataParameters, final CustomParameter[] newMetadataParameters) {
		final List<CustomParameter> parameterList = new ArrayList<>();
		//include all the parameters in the new metadata
		if ((newMetadataParameters != null) && (newMetadataParameters.length > 0)) {
			for (CustomParameter newMetadataParameter : newMetadataParameters) {
				if (newMetadataParameter != null) {
					final String name = newMetadataParameter.getName();
					final boolean isRequired = newMetadataParameter.isRequired();
					final boolean isActive = newMetadataParameter.isActive();
					final boolean isFixed = newMetadataParameter.isFixed();
					final String defaultValue = newMetadataParameter.getDefaultValue();
					// A new metadata parameter with a null name never matches, so it is always
					// added as is.
					final CustomParameter modelParameter = findParameter(name, modelParameters);
					//if the new metadata parameter does not exist in the model parameters, then add the new metadata parameter
					if (modelParameter == null) {
						//add it
						parameterList.add(newMetadataParameter);
					} else {
						//copy the properties
						if (isRequired) {
							modelParameter.setRequired(true);
							//if the parameter is required, then it has to be checked
							modelParameter.setActive(true);
						} else {
							modelParameter.setRequired(false);
							//if activation of parameter is user's choice, then do not change it
							final boolean userActivated = hasUserActivatedParameter(modelParameter, oldMetadataParameters);
							//update checked flag only if user has not activated them
							if (!userActivated) {
								modelParameter.setActive(isActive);
							}
						}
						if (isFixed) {
							// A fixed parameter always takes the metadata default, overwriting any
							// value the user set.
							modelParameter.setFixed(true);
							modelParameter.setDefaultValue(defaultValue);
						} else {
							modelParameter.setFixed(false);
							//just in case the default value of model parameter is null, then default value will be set from the new metadata parameter
							final String oldDefaultValue = modelParameter.getDefaultValue();
							// Only a null default is replaced; an empty string the user set is
							// kept.
							if ((oldDefaultValue == null) && (defaultValue != null)) {
								modelParameter.setDefaultValue(defaultValue);
							}
						}
						//add it to the list of parameters
						parameterList.add(modelParameter);
					}
				}
			}
		}
		//include all CUSTOM parameters that are not included in new metadata
		if ((modelParameters != null) && (modelParameters.length > 0)) {
			//create an array of processed parameters
			final CustomParameter[] processedParameters = parameterList.toArray(new CustomParameter[parameterList.size()]);
			for (CustomParameter modelParameter : modelParameters) {
				if (modelParameter != null) {
					final String name = modelParameter.getName();
					final String type = modelParameter.getType();
					//include only when they are CUSTOM parameters
					if (!StringUtil.isNullEmptyOrBlankString(type) && type.equalsIgnoreCase("CUSTOM")) {
						final CustomParameter parameter = findParameter(name, processedParameters);
						//if it does not exists, then always include model Parameters
						if (parameter != null) {
							//restore default value if parameter is not marked fixed in new metadata
							if (!parameter.isFixed()) {
								final String customDefaultValue = modelParameter.getDefaultValue();
								final String defaultValue = parameter.getDefaultValue();
								if ((defaultValue == null) && (customDefaultValue != null)) {
									parameter.setDefaultValue(customDefaultValue);
								}
							}
						} else {
							parameterList.add(modelParameter);
						}
					}
				}
			}
		}
		return parameterList.toArray(new CustomParameter[parameterList.size()]);
	}

	/**
	 * Returns the first parameter with an equal name. A null name, a null or empty array, or no
	 * match gives null; null entries are skipped.
	 */
	private CustomParameter findParameter(String name, CustomParameter[] parameters) {
		if ((name != null) && (parameters != null) && (parameters.length > 0)) {
			for (CustomParameter parameter : parameters) {
				if ((parameter != null) && (name.equals(parameter.getName()))) {
					return parameter;
				}
			}
		}
		return null;
	}

	private boolean hasUserActivatedParameter(CustomParameter modelParameter, CustomParameter[] metadataParameters) {
		if ((modelParameter != null) && (metadataParameters != null) && (metadataParameters.length > 0)) {
			final CustomParameter parameter = findParameter(modelParameter.getName(), metadataParameters);
			if (parameter != null) {
				// True when the active flag differs between the old metadata and the model. For
				// example, old metadata active=true and model active=false means the user
				// unchecked the parameter.
				if ((parameter.isActive() && !modelParameter.isActive()) || (!parameter.isActive() && modelParameter.isActive())) {
					return true;
				}
			}
		}
		return false;
	}

}
