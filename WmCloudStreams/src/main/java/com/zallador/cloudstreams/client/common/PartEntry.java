package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

/**
 * <p>
 * Class representing a Part entry.
 * </p>
 * This class provides APIs to get part level activity details:
 * <ul>
 * <li>{@link #getPart()} :Returns an instance of {@link Part}</li>
 * <li>{@link #isActive()} :Returns part level activity status.</li>
 * <li>{@link #setActive(boolean)} : Marks part request as active.</li>
 * <li>{@link #getIndex()} :Part index.</li>
 * <li>{@link #setIndex(int)} :Set index for a part.</li>
 * </ul>
 * 
 * @param <E>
 *            type of part held by this entry.
 */
public class PartEntry<E extends Part>
		implements Entry<E>, IDataCodable {

	private boolean isActive;
	private int partId;
	private String partRoot;
	private boolean isRequired;
	private boolean isCustom;

	private E part;

	/**
	 * Vanilla constructor.
	 */
	public PartEntry() {
		// -1 marks an entry without a fixed index, which PartContainer.add appends.
		partId = -1;
	}

	/**
	 * Constructor to hold {@link Part} object
	 * 
	 * @param part
	 */
	public PartEntry(E part) {
		this();
		this.part = part;
	}

	/**
	 * Constructor to hold {@link Part} object and set the index at position of
	 * mentioned value.
	 * 
	 * @param part
	 * @param index
	 */
	public PartEntry(E part, int index) {
		// This constructor does not call this(), so the given index is used directly. Passing -1
		// also means append.
		this.part = part;
		this.partId = index;
	}

	@Override
	public String describeEntry() {
		// Requires a non-null part, since its content type is read first.
		StringBuffer sb = new StringBuffer("Describing Part");
		sb.append("\n Part Type: ").append(this.part.getContentType())
				.append("\n Key: ").append(this.part.getName());
		if (this.part instanceof FilePart) {
			FilePart filePart = (FilePart) part;
			sb.append(filePart.toString());
		} else if (this.part instanceof TextPart) {
			TextPart textPart = (TextPart) part;
			sb.append(textPart.toString());
		} else if (this.part instanceof DocumentPart) {
			DocumentPart<?> docPart = (DocumentPart<?>) part;
			sb.append(docPart.toString());
		}
		return sb.toString();
	}

	/**
	 * Returns part active status.
	 * 
	 * @return true, if part is active, false otherwise.
	 */
	public boolean isActive() {
		return isActive;
	}

	/**
	 * Sets part activity.
	 * 
	 * @param isActive
	 *            true, if part is active, false otherwise.
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	/**
	 * Returns part index.
	 * 
	 * @return the index
	 */
	public int getIndex() {
		return partId;
	}

	/**
	 * Sets part index.
	 * 
	 * @param index
	 *            the index to set
	 */
	public void setIndex(int index) {
		this.partId = index;
	}

	/**
	 * Returns {@link Part}
	 * 
	 * @return the part
	 */
	public E getPart() {
		return this.part;
	}

	/**
	 * Sets part to this node.
	 * 
	 * @param part
	 *            the part to set
	 */
	public void setPart(E part) {
		this.part = part;
	}


	@Override
	public void setIData(IData data) {
		// get partEntry isActive
		String isActiveStr = ValuesEmulator.getString(data, "isActive");
		// Each setting changes only when its key holds a non-empty value. Absent keys keep the
		// current value.
		if (!StringUtil.isEmpty(isActiveStr)) {
			setActive(Boolean.valueOf(isActiveStr));
		}
		// get partEntry isRequired
		String isRequiredStr = ValuesEmulator.getString(data, "isRequired");

		if (!StringUtil.isEmpty(isRequiredStr)) {
			Boolean isReq = Boolean.valueOf(isRequiredStr);
			setRequired(isReq);
			// Required forces active even when isActive was read as false. This is why isActive is
			// read first. A required value of false leaves active as it was read.
			if (isReq) {
				setActive(isReq); // required means active by default.
			}
		}

		// get partEntry isCustom
		String isCustom = ValuesEmulator.getString(data, "isCustom");
		if (!StringUtil.isEmpty(isCustom)) {
			setCustom(Boolean.valueOf(isCustom));
		}
		
		// get partEntry partRoot
		String partRoot = ValuesEmulator.getString(data, "partRoot");
		if (!StringUtil.isEmpty(partRoot)) {
			setPartRoot(partRoot);
		}
		
		// The part keys are either nested under 'part'
		// ( part ( type .. contentType ..etc.. )) or at the top level.
		IData partIData = (IData) ValuesEmulator.get(data, "part");
		// Either layout needs a non-null part, so the entry must be built with a part before this
		// call.
		if(partIData != null){			
			// now set those keys within 'part' which is of type Part
			getPart().setIData(partIData);
			
		}else{
			getPart().setIData(data);	
		}			
	}

	@Override
	public IData getIData() {
		// Always written in the nested 'part' layout. partId is not written, so the index does not
		// survive a round trip.
		IDataMap partEntryIdata = new IDataMap();
		partEntryIdata.put("isActive", isActive);
		partEntryIdata.put("isRequired", isRequired);
		partEntryIdata.put("isCustom", isCustom);
		partEntryIdata.put("partRoot", partRoot);
		partEntryIdata.put("part", part.getIData());
		return partEntryIdata.getIData();
	}

	/**
	 * Get partEntry root name
	 * 
	 * @return partEntry root name
	 */
	public String getPartRoot() {
		return partRoot;
	}

	/**
	 * Set partEntry root name
	 * 
	 * @param partRoot
	 *            partEntry root name
	 */
	public void setPartRoot(String partRoot) {
		this.partRoot = partRoot;
	}

	/**
	 * Get whether the partEntry is required
	 * 
	 * @return whether the partEntry is required
	 */
	public boolean isRequired() {
		return isRequired;
	}

	/**
	 * Set whether the partEntry is required
	 * 
	 * @param isRequired
	 *            whether the partEntry is required
	 */
	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	/**
	 * Get whether the partEntry is custom
	 * 
	 * @return whether the partEntry is custom
	 */
	public boolean isCustom() {
		return isCustom;
	}

	/**
	 * Set whether the partEntry is custom
	 * 
	 * @param isCustom
	 *            whether the partEntry is custom
	 */
	public void setCustom(boolean isCustom) {
		this.isCustom = isCustom;
	}

	/**
	 * Get partId.
	 * 
	 * @return partId for this partEntry.
	 */
	public int getPartId() {
		return partId;
	}

	@Override
	public String toString() {
		return "PartEntry [isActive=" + isActive + ", partId=" + partId
				+ ", partRoot=" + partRoot + ", isRequired=" + isRequired
				+ ", isCustom=" + isCustom + ", part=" + part + "]";
	}

	
	
}
