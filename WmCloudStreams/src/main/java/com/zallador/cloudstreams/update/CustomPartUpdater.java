/*
 * Reconciles the part list of a REST service node with changed interaction metadata while keeping
 * parts that appear only on the model. update reads the first input body signature's part
 * container from the old and new metadata. getCustomTypeParts collects model parts whose root the
 * old metadata lacks, and stripCustomTypeParts removes them. checkMissingParts then rejects
 * required or active parts that the new metadata lacks, and rectifyPartEntries merges the rest by
 * part root. findPart is the shared root lookup, while rectifyPart and hasUserActivatedPart refine
 * each matched entry. The merged list replaces the model's container only when it is not empty.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.DocumentPart;
import com.zallador.cloudstreams.client.common.FilePart;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.InternalType;
import com.zallador.cloudstreams.client.common.Part;
import com.zallador.cloudstreams.client.common.PartContainer;
import com.zallador.cloudstreams.client.common.PartEntry;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.TextPart;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.util.ArrayList;
import java.util.List;

final class CustomPartUpdater {

	/**
	 * All four are read once from the delta in the constructor. update does nothing unless the
	 * model and both metadata are present and both metadata are RESTInteractionMetaData.
	 */
	private final UpdateDelta delta;
	private final ServiceNodeModel serviceNodeModel;
	private final InteractionMetadata oldInteractionMetadata;
	private final InteractionMetadata newInteractionMetadata;

	CustomPartUpdater(UpdateDelta delta) {
		if (delta == null)
			throw new NullPointerException("delta can not be null");
		this.delta = delta;
		serviceNodeModel = this.delta.getServiceNodeModel();
		oldInteractionMetadata = this.delta.getOldInteractionMetadata();
		newInteractionMetadata = this.delta.getNewInteractionMetadata();
	}

	public void update() throws DetailedServiceException {
		if (serviceNodeModel != null && oldInteractionMetadata != null && newInteractionMetadata != null
				&& oldInteractionMetadata instanceof RESTInteractionMetaData
				&& newInteractionMetadata instanceof RESTInteractionMetaData) {
		
			List<PartEntry<? extends Part>> oldPartContainerEntry = null;
			PartContainer<PartEntry<? extends Part>> oldPartContainer = null;
			PartContainer<PartEntry<? extends Part>> newPartContainer = null;
			List<PartEntry<? extends Part>> newPartEntry = null;
			RESTInteractionMetaData oldRestInteractionMetadata = (RESTInteractionMetaData) oldInteractionMetadata;
			RESTInteractionMetaData newRestInteractionMetadata = (RESTInteractionMetaData) newInteractionMetadata;
			// Only the first signature entry's part container is used. A null array, an empty
			// array or an empty container leaves the matching entry list null.
			if (oldRestInteractionMetadata.getInputBodySignatureInfo() != null
					&& oldRestInteractionMetadata.getInputBodySignatureInfo().length > 0) {
				oldPartContainer = oldRestInteractionMetadata.getInputBodySignatureInfo()[0].getPartContainer();
				if (oldPartContainer != null && oldPartContainer.size() > 0) {
					oldPartContainerEntry = oldPartContainer.getAllEntry();
				}
			}
			if (newRestInteractionMetadata.getInputBodySignatureInfo() != null
					&& newRestInteractionMetadata.getInputBodySignatureInfo().length > 0) {
				newPartContainer = newRestInteractionMetadata.getInputBodySignatureInfo()[0].getPartContainer();
				if (newPartContainer != null && newPartContainer.size() > 0) {
					newPartEntry = newPartContainer.getAllEntry();
				}
			}
			PartContainer<PartEntry<? extends Part>> partContainer = new PartContainer<PartEntry<? extends Part>>();
			if (serviceNodeModel != null && (Object) serviceNodeModel instanceof RESTServiceNodeModel) {
				RESTServiceNodeModel restServiceNodeModel = (RESTServiceNodeModel) (Object) serviceNodeModel;
				PartContainer<PartEntry<? extends Part>> modelPartContainer = restServiceNodeModel.getPartContainer();
				// Example: model roots a, b, c and old metadata roots a, b give a custom container
				// holding only c.
				PartContainer<PartEntry<? extends Part>> customTypeParts = getCustomTypeParts(modelPartContainer,
						oldPartContainer);
				if (customTypeParts != null && customTypeParts.size() > 0) {
					// Custom parts are removed before the missing-part check, so they are never
					// reported as absent from the new metadata. rectifyPartEntries appends them
					// again after the merged entries.
					restServiceNodeModel.setPartContainer(stripCustomTypeParts(modelPartContainer, customTypeParts));
				}
				// Runs after stripping and before the merge. If it throws, the model is left
				// holding the stripped container set just above.
				checkMissingParts(restServiceNodeModel.getPartContainer(), newPartContainer);
				List<PartEntry<? extends Part>> rectifiedPartEntries = rectifyPartEntries(
						restServiceNodeModel.getPartContainer() == null ? null : restServiceNodeModel.getPartContainer().getAllEntry(), oldPartContainerEntry, newPartEntry,
						customTypeParts);
				if (rectifiedPartEntries != null && !rectifiedPartEntries.isEmpty()) {
					for (PartEntry<? extends Part> partEntry : rectifiedPartEntries) {
						partContainer.add(partEntry);
					}
					((RESTServiceNodeModel) (Object) serviceNodeModel).setPartContainer(partContainer);
				}
			}
		}
	}

	/**
	 * Returns the model parts whose root has no match in the old metadata. With no old container,
	 * or an old container without entries while the model has some, the model container itself is
	 * returned and every model part counts as custom. A null model yields an empty container.
	 */
	private PartContainer<PartEntry<? extends Part>> getCustomTypeParts(
			PartContainer<PartEntry<? extends Part>> modelPartContainer,
			PartContainer<PartEntry<? extends Part>> oldMetaPartContainer) {
		PartContainer<PartEntry<? extends Part>> partContainer = new PartContainer<PartEntry<? extends Part>>();
		if (modelPartContainer != null) {
			if (oldMetaPartContainer == null) {
				return modelPartContainer;
			}
			List<PartEntry<? extends Part>> modelPartEntry = modelPartContainer.getAllEntry();
			List<PartEntry<? extends Part>> oldMetaPartEntry = oldMetaPartContainer.getAllEntry();
			if (modelPartEntry != null && !modelPartEntry.isEmpty()
					&& (oldMetaPartEntry == null || oldMetaPartEntry.isEmpty())) {
				return modelPartContainer;
			}
			for (PartEntry<? extends Part> modelPart : modelPartEntry) {
				if (modelPart != null) {
					PartEntry<? extends Part> part = findPart(modelPart.getPartRoot(), oldMetaPartEntry);
					if (part == null) {
						partContainer.add(modelPart);
					}
				}
			}
		}
		return partContainer;
	}

	/**
	 * Builds the merged list in the order of the new metadata. A new entry with no model match by
	 * root is taken as is, and a matched one is the model entry updated in place. Custom parts
	 * follow after all of them. With no new entries, the result holds only the custom parts.
	 */
	private List<PartEntry<? extends Part>> rectifyPartEntries(List<PartEntry<? extends Part>> modelPartEntries,
			List<PartEntry<? extends Part>> oldMetaPartEntry, List<PartEntry<? extends Part>> newPartEntries,
			PartContainer<PartEntry<? extends Part>> customTypeParts) {
		List<PartEntry<? extends Part>> partList = new ArrayList<PartEntry<? extends Part>>();
		if (newPartEntries != null && !newPartEntries.isEmpty()) {
			for (PartEntry<? extends Part> newPartEntry : newPartEntries) {
				if (newPartEntry != null) {
					boolean isActive = newPartEntry.isActive();
					boolean isRequired = newPartEntry.isRequired();
					String partRootName = newPartEntry.getPartRoot();
					PartEntry<? extends Part> modelPartEntry = findPart(partRootName, modelPartEntries);
					if (modelPartEntry == null) {
						partList.add(newPartEntry);
					} else {
						rectifyPart(newPartEntry.getPart(), modelPartEntry.getPart());
						// A required new part forces the model entry to be required and active.
						// For an optional part, the new active flag applies only if the model's
						// flag still equals the old metadata's. For example, old active true and
						// model active false keeps the part inactive.
						if (isRequired) {
							modelPartEntry.setRequired(true);
							modelPartEntry.setActive(true);
						} else {
							modelPartEntry.setRequired(false);
							boolean userActivated = hasUserActivatedPart(modelPartEntry, oldMetaPartEntry);
							if (!userActivated) {
								modelPartEntry.setActive(isActive);
							}
						}
						partList.add(modelPartEntry);
					}
				}
			}
		}
		if (customTypeParts != null) {
			List<PartEntry<? extends Part>> customPartEntries = customTypeParts.getAllEntry();
			for (PartEntry<? extends Part> customTypePart : customPartEntries) {
				if (customTypePart != null) {
					partList.add(customTypePart);
				}
			}
		}
		return partList;
	}

	/**
	 * Mutates and returns the model part, with the branch chosen by the model part's internal
	 * type. The new part is cast to the same class, so both parts must share that type. Any other
	 * type is left untouched.
	 */
	private Part rectifyPart(Part newPart, Part modelPart) {
		InternalType internalType = modelPart.getInternalType();
		switch (internalType) {
		case FILE:
			FilePart filePart = (FilePart) (Object) modelPart;
			String fileName = filePart.getFilename();
			String oldFileContentType = filePart.getContentType();
			String newFilename = ((FilePart) (Object) newPart).getFilename();
			String newFileContentType = ((FilePart) (Object) newPart).getContentType();
			// The file name is filled from the new part only when the model's name is null, empty
			// or blank and the new name is not, so a name already on the model is kept. The
			// content type is taken from the new part unless the model's is non-null and the same
			// object as the new one.
			if (StringUtil.isNullEmptyOrBlankString(fileName) && !StringUtil.isNullEmptyOrBlankString(newFilename)
					&& fileName != newFilename) {
				filePart.setFilename(newFilename);
			}
			if (oldFileContentType == null || (oldFileContentType != null && oldFileContentType != newFileContentType)) {
				filePart.setContentType(newFileContentType);
			}
			break;
		case TEXT:
			TextPart textPart = (TextPart) (Object) modelPart;
			String value = textPart.getValue();
			String oldTextContentType = textPart.getContentType();
			String newValue = ((TextPart) (Object) newPart).getValue();
			String newTextContentType = ((TextPart) (Object) newPart).getContentType();
			// The same rule as for files, applied to the text value and its content type.
			if (StringUtil.isNullEmptyOrBlankString(value) && !StringUtil.isNullEmptyOrBlankString(newValue)
					&& value != newValue) {
				textPart.setValue(newValue);
			}
			if (oldTextContentType == null
					|| (oldTextContentType != null && oldTextContentType != newTextContentType)) {
				textPart.setContentType(newTextContentType);
			}
			break;
		case DOCUMENT:
			@SuppressWarnings("unchecked")
			DocumentPart<Object> docPart = (DocumentPart<Object>) (Object) modelPart;
			Object docPartValue = docPart.getValue();
			String oldContentType = docPart.getContentType();
			Object newDocPartValue = ((DocumentPart<Object>) (Object) newPart).getValue();
			String newContentType = ((DocumentPart<Object>) (Object) newPart).getContentType();
			// Unlike file names and text values, the document value is replaced whenever the
			// model's value is null or is not the same object as the new one, even if the model
			// already holds a value.
			if (docPartValue == null || (docPartValue != null && docPartValue != newDocPartValue)) {
				docPart.setValue(newDocPartValue);
			}
			if (oldContentType == null || (oldContentType != null && oldContentType != newContentType)) {
				docPart.setContentType(newContentType);
			}
			break;
		default:
			break;
		}
		return modelPart;
	}

	/**
	 * Throws a localized DetailedServiceException naming the root of the first model entry that
	 * has no match in the new metadata. It uses one message when that entry is required and
	 * another when it is only active. Inactive optional parts may disappear without error, and a
	 * null container on either side skips the check.
	 */
	private void checkMissingParts(PartContainer<PartEntry<? extends Part>> modelPartContainer,
			PartContainer<PartEntry<? extends Part>> newMetaPartContainer) throws DetailedServiceException {
		if (modelPartContainer != null && newMetaPartContainer != null) {
			List<PartEntry<? extends Part>> modelPartEntries = modelPartContainer.getAllEntry();
			List<PartEntry<? extends Part>> newPartEntries = newMetaPartContainer.getAllEntry();
			if (modelPartEntries != null && !modelPartEntries.isEmpty()) {
				for (PartEntry<? extends Part> modelPartEntry : modelPartEntries) {
					if (modelPartEntry != null) {
						String partRoot = modelPartEntry.getPartRoot();
						PartEntry<? extends Part> partEntry = findPart(partRoot, newPartEntries);
						if (partEntry == null) {
							if (modelPartEntry.isRequired()) {
								throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
										.newMessage("0503.0533", new String[] { partRoot }).getMessage(delta.getLocale()));
							} else if (modelPartEntry.isActive()) {
								throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
										.newMessage("0503.0534", new String[] { partRoot }).getMessage(delta.getLocale()));
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * A linear search that returns the first entry whose root equals partRoot, so later entries
	 * with a duplicate root are never matched. A null root, a null list or an empty list gives
	 * null.
	 */
	private PartEntry<? extends Part> findPart(String partRoot, List<PartEntry<? extends Part>> metaParts) {
		if (partRoot != null && metaParts != null && !metaParts.isEmpty()) {
			for (PartEntry<? extends Part> part : metaParts) {
				if (part != null && partRoot.equals(part.getPartRoot())) {
					return part;
				}
			}
		}
		return null;
	}
	
	private Part findMatchPart(String name, Part modelPartData) {
		if (name != null && (modelPartData != null && name.equals(modelPartData.getName()))) {
			return modelPartData;
		}
		return null;
	}
	
	/**
	 * Keeps the model entries whose root does not occur in customTypeParts. That argument must be
	 * non-null because its entries are read unconditionally. A null or empty model yields an empty
	 * container.
	 */
	private PartContainer<PartEntry<? extends Part>> stripCustomTypeParts(PartContainer<PartEntry<? extends Part>> modelPartContainer, PartContainer<PartEntry<? extends Part>> customTypeParts) {
		PartContainer<PartEntry<? extends Part>> partContainer = new PartContainer<PartEntry<? extends Part>>();
		if (modelPartContainer != null) {
			List<PartEntry<? extends Part>> modelPartEntry = modelPartContainer.getAllEntry();
			List<PartEntry<? extends Part>> customPartEntry = customTypeParts.getAllEntry();
			if (modelPartEntry != null && !modelPartEntry.isEmpty()) {
				for (PartEntry<? extends Part> modelPart : modelPartEntry) {
					if (modelPart != null) {
						PartEntry<? extends Part> part = findPart(modelPart.getPartRoot(), customPartEntry);
						if (part == null) {
							partContainer.add(modelPart);
						}
					}
				}
			} 
		}
		return partContainer;
	}
	
	/**
	 * True when the model entry's active flag differs from the flag of the old metadata entry with
	 * the same root, which rectifyPartEntries treats as a change it must keep. False when there is
	 * no old entry to compare against.
	 */
	private boolean hasUserActivatedPart(PartEntry<? extends Part> modelPartEntry, List<PartEntry<? extends Part>> oldMetaPartEntry){
		if (modelPartEntry != null && oldMetaPartEntry != null && !oldMetaPartEntry.isEmpty()) {
			PartEntry<? extends Part> partEntry = findPart(modelPartEntry.getPartRoot(), oldMetaPartEntry);
			if (partEntry != null && ((partEntry.isActive() && !modelPartEntry.isActive())
					|| (!partEntry.isActive() && modelPartEntry.isActive()))) {
				return true;
			}
		}
		return false;
	}
}
