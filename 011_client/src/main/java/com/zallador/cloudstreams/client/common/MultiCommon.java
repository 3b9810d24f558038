/*
 * Keeps, for each abstract object name, an ordered list of business object wrappers, plus a
 * properties map seeded from an InteractionConfiguration (allowDuplicate, includeRecordNumbers,
 * allowObjectLink, recordPrefix). add, edit, remove, up and down each change one list. Depending
 * on those properties, they renumber the wrappers' reference ids or reference indexes and shift
 * the 1-based requiresIndex links of the wrappers after the changed position. getAsData writes the
 * properties and each list, as deep-cloned IData arrays, into one reused output map, which
 * getIData and getValues return. Reading back goes through setIData, which does nothing here and
 * is overridden by MultiInteraction.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class MultiCommon<T> implements ValuesCodable, IDataPortable, IDataCodable{

	/**
	 * Key of the properties entry in the serialized map; MultiInteraction.setIData reads it back
	 * and skips it when rebuilding lists.
	 */
	protected static final String PROPERTIES = "properties";
	private static final String ALLOW_OBJECT_LINK = "allowObjectLink";
	private static final String INCLUDE_RECORD_NUMBERS = "includeRecordNumbers";
	private static final String ALLOW_DUPLICATE = "allowDuplicate";
	/**
	 * Prefix used to build reference ids; it is protected so MultiInteraction can hand it to each
	 * wrapper it builds.
	 */
	protected static final String RECORD_PREFIX = "recordPrefix";
	/**
	 * A list is created on the first add for a name, and no method here removes it, even when
	 * remove empties it.
	 */
	private HashMap<String, LinkedList<T>> wrapperMap;
	/**
	 * Output map reused by every getAsData call, so its entries are overwritten in place rather
	 * than rebuilt.
	 */
	private IDataMap iDataMap;
	/**
	 * Replaced as a whole by setProperties; add and getAsData read their flags from here on every
	 * call.
	 */
	private IDataMap properties;
	
	public MultiCommon(){
		this.wrapperMap = new HashMap<>();
		this.iDataMap = new IDataMap();
		this.properties = new IDataMap();
		// A null configuration makes init fall back to a default InteractionConfiguration.
		this.init(null);
	}

	public MultiCommon(InteractionConfiguration ic){
		this.wrapperMap = new HashMap<>();
		this.iDataMap = new IDataMap();
		this.properties = new IDataMap();
		this.init(ic);
	}

	/**
	 * Copies the four settings into the properties map; both constructors call it after creating
	 * the maps, so the flags are set before any add.
	 */
	protected void init(InteractionConfiguration ic) {
		if(ic == null){
			ic = new InteractionConfiguration();
		}
		this.properties.put(ALLOW_DUPLICATE, ic.isAllowDuplicate());
		this.properties.put(INCLUDE_RECORD_NUMBERS, ic.includeRecordNumbers());
		this.properties.put(ALLOW_OBJECT_LINK, ic.isAllowObjectLink());
		this.properties.put(RECORD_PREFIX, ic.getRecordPrefix());
	}
	
	
	/**
	 * Replaces rather than merges, so settings absent from the given IData are no longer in the
	 * map.
	 */
	public void setProperties(IData properties)
	{
		this.properties = new IDataMap(properties);
	}
	
	public IData getProperties()
	{
		if(this.properties == null)
		{
			return null;
		}
		return this.properties.getIData();
	}
	
	
	/**
	 * Rejects null, empty or blank names with message 0100.0006, so add never creates a list under
	 * such a key.
	 */
	private void validateObjectName(String abstractObjectName) throws ValidationException {
		if(StringUtil.isNullEmptyOrBlankString(abstractObjectName)) {
			String errorMessage = Messages.getString("0100.0006");
			errorMessage = MessageFormat.format(errorMessage, abstractObjectName);
			throw new ValidationException(errorMessage);
		}
	}
	
	
	/**
	 * Only a non-null BusinessObjectWrapper passes; the error message shows the offending class or
	 * the text null object.
	 */
	private void validateWrapperObject(T wrapper) throws ValidationException {
		if(wrapper != null && wrapper instanceof BusinessObjectWrapper) {
			return;
		}
		String errorMessage = Messages.getString("0100.0007");
		errorMessage = MessageFormat.format(errorMessage, (wrapper != null) ? wrapper.getClass() : "null object"); //$NON-NLS-1$
		throw new ValidationException(errorMessage);
	}
	
	/**
	 * Stores the wrapper under the name and returns the position it took: index -1 appends, 0 up
	 * to the list size inserts, and any other index fails with 0100.0008.
	 */
	public int add(String abstractObjectName, int index, T wrapper) throws ValidationException {
		validateObjectName(abstractObjectName);
		validateWrapperObject(wrapper);
		
		BusinessObjectWrapper boWrap = (BusinessObjectWrapper) wrapper;
		// The prefix is set before any reference id is built from getPrefix below, so each stored
		// wrapper carries the current recordPrefix.
		boWrap.setPrefix(this.properties.getAsString(RECORD_PREFIX));
		
		LinkedList<T> iwList = this.wrapperMap.get(abstractObjectName);
		// For the first wrapper under a name, neither the index nor the duplicate check applies:
		// it always lands at position 0 and 0 is returned.
		if(iwList == null) {
			iwList = new LinkedList<>();
			
			// With record numbers on and no reference id, the first wrapper gets reference index 1
			// (size 0 plus 1), and its reference id is left as is.
			if(this.properties.getAsBoolean(INCLUDE_RECORD_NUMBERS) && StringUtil.isNullEmptyOrBlankString(boWrap.getReferenceId()))
				boWrap.setReferenceIndex(iwList.size() + 1);
				
			iwList.add(wrapper);
			this.wrapperMap.put(abstractObjectName, iwList);
			return iwList.size() - 1;
		}
		

		// Duplicates are found with LinkedList.contains, that is by the wrapper's equals; an
		// interaction wrapper's message names its interaction and business object, any other
		// wrapper's names only its business object.
		if(iwList.contains(wrapper) && !this.properties.getAsBoolean(ALLOW_DUPLICATE)) {
			String errorMessage = null;
			if(wrapper instanceof InteractionWrapper) {
				errorMessage = Messages.getString("0100.0020");
				InteractionWrapper boWrapper = (InteractionWrapper) wrapper;
				errorMessage = MessageFormat.format(errorMessage, boWrapper.getInteractionName(), boWrapper.getBusinessObject().getDisplayName());
			}
			else if(wrapper instanceof BusinessObjectWrapper) {
				errorMessage = Messages.getString("0100.0019");
				errorMessage = MessageFormat.format(errorMessage, ((BusinessObjectWrapper)wrapper).getBusinessObject().getDisplayName());
			}
			throw new ValidationException(errorMessage);
		}

		// Appending gives a wrapper without a reference id the prefix plus its new 1-based
		// position; with prefix R and two entries stored, it gets R3.
		if(index == -1) {
			if(StringUtil.isNullEmptyOrBlankString(boWrap.getReferenceId()))
				boWrap.setReferenceId(boWrap.getPrefix() + (iwList.size() + 1));
			iwList.add(wrapper);
			return iwList.size() - 1;
		}
		
		// An index equal to the size is accepted and inserts at the end; here only a null
		// reference id is replaced, and a blank one is kept.
		if(index > -1 && index <= iwList.size()) {

			if(boWrap.getReferenceId() == null) { 
				boWrap.setReferenceId(boWrap.getPrefix() + (index + 1));
			}
			iwList.add(index, wrapper);
			
			if(this.properties.getAsBoolean(INCLUDE_RECORD_NUMBERS)) {
				// Every wrapper after the inserted one gets a new reference id from the inserted
				// wrapper's prefix and its 1-based position; inserting at 1 into three entries
				// relabels the old positions 1 and 2 as prefix plus 3 and prefix plus 4.
				for(int i = index + 1; i < iwList.size(); i++) {
					BusinessObjectWrapper businessObjWrapper = (BusinessObjectWrapper) iwList.get(i);
					businessObjWrapper.setReferenceId(boWrap.getPrefix() + (i+1));
					if(this.properties.getAsBoolean(ALLOW_OBJECT_LINK)){
						//shift links that point at or after the inserted position
						if(!(businessObjWrapper.getRequiresIndex() == -1) && businessObjWrapper.getRequiresIndex() >= index + 1) {
							// requiresIndex is 1-based, so inserting at index 1 turns a link of 2
							// into 3; links are shifted only on wrappers after the insert, and
							// only with both includeRecordNumbers and allowObjectLink on.
							int revisedIndex = businessObjWrapper.getRequiresIndex() + 1;
							businessObjWrapper.setRequiresIndex(revisedIndex);
						}
					}
				}
			}
			
			return index;
		}
		else {
			String errorMessage = Messages.getString("0100.0008"); //$NON-NLS-1$
			errorMessage = MessageFormat.format(errorMessage, index);
			throw new ValidationException(errorMessage);
		}
	}
	
	/**
	 * Updates the wrapper already at index in place by copying fields from the given one, so the
	 * stored object keeps its reference id, prefix and links; the name must already have a list,
	 * and index must lie in 0 to size minus 1.
	 */
	public void edit(String abstractObjectName, int index, T wrapper) throws ValidationException {
		LinkedList<T> iwList = this.wrapperMap.get(abstractObjectName);
		if(iwList == null) {
			String errorMessage = Messages.getString("0100.0009"); //$NON-NLS-1$
			errorMessage = MessageFormat.format(errorMessage, abstractObjectName);
			throw new ValidationException(errorMessage);
		}
		
		if(index >= 0 && index <= iwList.size() - 1) {
			T interactionObj = iwList.get(index);

			// A match found by contains fails the edit only when the stored wrapper differs from
			// the given one, so submitting a wrapper equal to the one at its own position passes
			// with errorMessage left null.
			if(iwList.contains(wrapper) && !this.properties.getAsBoolean(ALLOW_DUPLICATE)) {
				String errorMessage = null;
				if(wrapper instanceof InteractionWrapper) {
					InteractionWrapper interactionWrapper = (InteractionWrapper) interactionObj;
					
					if(!interactionWrapper.equals(wrapper)) {
						errorMessage = Messages.getString("0100.0022");
						errorMessage = MessageFormat.format(errorMessage, interactionWrapper.getInteractionName(), interactionWrapper.getBusinessObject().getDisplayName(), ((InteractionWrapper)wrapper).getInteractionName(), ((InteractionWrapper)wrapper).getBusinessObject().getDisplayName());
					}	
				}
				else if(wrapper instanceof BusinessObjectWrapper) {
					BusinessObjectWrapper boWrapper = (BusinessObjectWrapper) interactionObj;
							
					if(!boWrapper.equals(wrapper)) {
						errorMessage = Messages.getString("0100.0021");
						errorMessage = MessageFormat.format(errorMessage, boWrapper.getBusinessObject().getDisplayName(), ((BusinessObjectWrapper)wrapper).getBusinessObject().getDisplayName());
					}
				}

				if(errorMessage != null) {
					throw new ValidationException(errorMessage);
				}
			}
			
			// Interaction wrappers get the interaction name, navigation and business object
			// copied; other wrappers get only navigation and business object.
			if(interactionObj != null) {
				if(interactionObj instanceof InteractionWrapper) {
					InteractionWrapper interactionWrapper = (InteractionWrapper) interactionObj;
					interactionWrapper.setInteractionName(((InteractionWrapper)wrapper).getInteractionName());
					interactionWrapper.setBusinessObjectNavigation(((InteractionWrapper)wrapper).getBusinessObjectNavigation());
					interactionWrapper.setBusinessObject(((InteractionWrapper)wrapper).getBusinessObject());
				}
				else if(interactionObj instanceof BusinessObjectWrapper) {
					BusinessObjectWrapper boWrapper = (BusinessObjectWrapper) interactionObj;
					boWrapper.setBusinessObjectNavigation(((BusinessObjectWrapper)wrapper).getBusinessObjectNavigation());
					boWrapper.setBusinessObject(((BusinessObjectWrapper)wrapper).getBusinessObject());
				}					
			}
			else {
				String errorMessage = Messages.getString("0100.0011"); //$NON-NLS-1$
				errorMessage = MessageFormat.format(errorMessage, index, abstractObjectName);
				throw new ValidationException(errorMessage);
			}
		}
		else {
			String errorMessage = Messages.getString("0100.0010"); //$NON-NLS-1$
			errorMessage = MessageFormat.format(errorMessage, index, abstractObjectName);
			throw new ValidationException(errorMessage);
		}
	}

	/**
	 * Removes and returns the wrapper at index, first clearing requires on each wrapper in the
	 * list whose requires matches the removed wrapper's reference id, ignoring case; a blank
	 * reference id clears nothing.
	 */
	public T remove(String abstractObjectName, int index) throws ValidationException {
		LinkedList<T> iwList = this.wrapperMap.get(abstractObjectName);
		if(iwList == null) {
			String errorMessage = Messages.getString("0100.0012"); //$NON-NLS-1$
			errorMessage = MessageFormat.format(errorMessage, abstractObjectName);
			throw new ValidationException(errorMessage);
		}
		
		if(index >= 0 && index <= iwList.size() - 1) {
			T interactionObjTmp = iwList.get(index);
			if(interactionObjTmp != null && interactionObjTmp instanceof BusinessObjectWrapper) {
				String referenceId = ((BusinessObjectWrapper)interactionObjTmp).getReferenceId();
				Iterator<T> iter = iwList.iterator();
				while(iter.hasNext()){
					T t = iter.next();
					BusinessObjectWrapper obj = (BusinessObjectWrapper) t;
					if(!StringUtil.isNullEmptyOrBlankString(referenceId)){
						if(referenceId.equalsIgnoreCase(obj.getRequires()))
							obj.setRequires(null);
					}
				}
			}
			
			T interactionObj = iwList.remove(index);
			// LinkedList.remove returns the removed element, so this fires only for a stored null,
			// which has already left the list.
			if(interactionObj == null) {
				String errorMessage = Messages.getString("0100.0014"); //$NON-NLS-1$
				errorMessage = MessageFormat.format(errorMessage, index, abstractObjectName);
				throw new ValidationException(errorMessage);
			}
			//for resetting the index value coming after this value
			for(int i= index ; i<iwList.size(); i++){
				// Later wrappers get their new 1-based position as reference index whatever
				// includeRecordNumbers says; removing index 1 from four entries gives the old
				// positions 2 and 3 reference indexes 2 and 3, and a requiresIndex of 3 becomes 2.
				BusinessObjectWrapper t = (BusinessObjectWrapper) iwList.get(i);
					t.setReferenceIndex(i+1);
					
					if(!(t.getRequiresIndex() == -1) && t.getRequiresIndex() >= index + 1){
						int revisedIndex = t.getRequiresIndex() - 1;
						t.setRequiresIndex(revisedIndex);
					}
			}
			return interactionObj;
		}
		else {
			String errorMessage = Messages.getString("0100.0013"); //$NON-NLS-1$
			errorMessage = MessageFormat.format(errorMessage, index, abstractObjectName);
			throw new ValidationException(errorMessage);
		}
	}
	
	/**
	 * Moves the entry at index one place towards the front; index must be 1 to size minus 1, and
	 * the original index is returned, not the new position index minus 1.
	 */
	public int up(String abstractObjectName, int index) throws ValidationException {
		LinkedList<T> list = this.wrapperMap.get(abstractObjectName);
		if(list == null) {
			String errorMessage = Messages.getString("0100.0015"); //$NON-NLS-1$
			errorMessage = MessageFormat.format(errorMessage, abstractObjectName);
			throw new ValidationException(errorMessage);
		}
		if(index < 1 || index > list.size() - 1) {
			String errorMessage = Messages.getString("0100.0016"); //$NON-NLS-1$
			errorMessage = MessageFormat.format(errorMessage, index, abstractObjectName);
			throw new ValidationException(errorMessage);
		}
		
		BusinessObjectWrapper t1 = (BusinessObjectWrapper) list.get(index);
		BusinessObjectWrapper t2 = (BusinessObjectWrapper) list.get(index-1);
		
		String referenceId1 = t1.getReferenceId();
		String referenceId2 = t2.getReferenceId();
		
		// Reference ids are swapped, so each id stays with its position rather than with its
		// wrapper.
		t1.setReferenceId(referenceId2);
		t2.setReferenceId(referenceId1);
		
		// A requiresIndex equal to index is the 1-based number of the entry just above, which ends
		// up below after the swap, so that link is cleared.
		if(!(t1.getRequiresIndex() == -1) && t1.getRequiresIndex() == index)
			t1.setRequires(null);
		
		Collections.swap(list, index, index-1);
		
		// Runs after the swap and fixes links on the entries after the moved pair.
		reOrderForUp(abstractObjectName, index);
		
		return index;
	}

	/**
	 * After down swaps positions index and index+1, whose 1-based numbers are index+1 and index+2,
	 * each later wrapper with a link swaps those two numbers; for index 0, a link of 1 becomes 2
	 * and 2 becomes 1.
	 */
	private void reOrderForDown(String abstractObjectName, int index) {
		LinkedList<T> linkedList = this.wrapperMap.get(abstractObjectName);
		for(int i= index+2 ; i<linkedList.size(); i++){
			BusinessObjectWrapper obj = (BusinessObjectWrapper) linkedList.get(i);
			int requiresIndex = obj.getRequiresIndex();
			if(!(requiresIndex == -1)){
				if(requiresIndex == index+1)
					obj.setRequiresIndex(index+2);
				else if(requiresIndex == index+2)
					obj.setRequiresIndex(index+1);
			}
		}
		
	}

	/**
	 * After up swaps positions index-1 and index, whose 1-based numbers are index and index+1,
	 * each wrapper after the pair swaps those two link numbers; up at index 2 turns links of 2
	 * into 3 and 3 into 2 from position 3 on.
	 */
	private void reOrderForUp(String abstractObjectName, int index){
		LinkedList<T> linkedList = this.wrapperMap.get(abstractObjectName);
		for(int i= index+1 ; i<linkedList.size(); i++){
			BusinessObjectWrapper obj = (BusinessObjectWrapper) linkedList.get(i);
			int requiresIndex = obj.getRequiresIndex();
			if(!(requiresIndex == -1)){
				if(requiresIndex == index)
					obj.setRequiresIndex(index+1);
				else if(requiresIndex == index+1)
					obj.setRequiresIndex(index);
			}
		}
	}

	/**
	 * Moves the entry at index one place towards the end; index must be 0 to size minus 2 and is
	 * returned unchanged.
	 */
	public int down(String abstractObjectName, int index) throws ValidationException {
		LinkedList<T> list = this.wrapperMap.get(abstractObjectName);
		if(list == null) {
			String errorMessage = Messages.getString("0100.0017"); //$NON-NLS-1$
			errorMessage = MessageFormat.format(errorMessage, abstractObjectName);
			throw new ValidationException(errorMessage);
		}
		if(index < 0 || index >= list.size() - 1) {
			String errorMessage = Messages.getString("0100.0018"); //$NON-NLS-1$
			errorMessage = MessageFormat.format(errorMessage, index, abstractObjectName);
			throw new ValidationException(errorMessage);
		}
		
		BusinessObjectWrapper t1 = (BusinessObjectWrapper) list.get(index);
		BusinessObjectWrapper t2 = (BusinessObjectWrapper) list.get(index+1);
		
		String referenceId1 = t1.getReferenceId();
		String referenceId2 = t2.getReferenceId();
		
		t1.setReferenceId(referenceId2);
		t2.setReferenceId(referenceId1);
		
		// t2 links to index+1 when it requires the entry it is about to move above, so that link
		// is cleared.
		if(!(t2.getRequiresIndex() == -1) && t2.getRequiresIndex() == index+1)
			t2.setRequires(null);
		
		Collections.swap(list, index, index+1);
		
		reOrderForDown(abstractObjectName, index);
		
		return index;
	}

	
	/**
	 * Returns the stored list itself, or null for an unknown name; changes made through it skip
	 * validation and renumbering.
	 */
	public LinkedList<T> getList(String abstractObjectName) {
		return this.wrapperMap.get(abstractObjectName);
	}
	
	public Set<String> getAbstractObjectNames() {
		return this.wrapperMap.keySet();
	}
	
	/**
	 * Does nothing here, so setFromData and setValues have no effect unless a subclass overrides
	 * it, as MultiInteraction does.
	 */
	public void setIData(IData pipeline) {
		
	}

	public IData getIData() {
		
		return this.getAsData();
		
		}
	
	public IData getAsData(){
		if(properties != null){
			this.iDataMap.put(PROPERTIES, properties.getIData());
		}
		Set<String> abstractObjectSet = wrapperMap.keySet();
		Iterator<String> it = abstractObjectSet.iterator();
		while(it.hasNext()){
			String abstractObject = it.next();
			
			LinkedList<T> wrapperList = wrapperMap.get(abstractObject);
			
			IData[] interactionWrapperValues = null;
			if(wrapperList != null){
				
				interactionWrapperValues = new IData[wrapperList.size()];
				for (int i = 0; i < wrapperList.size(); i++) {
					try {
						// Each wrapper must be IDataCodable; deepClone keeps the output from
						// sharing data with the wrappers, and its IOException is rethrown
						// unchecked.
						interactionWrapperValues[i] = IDataUtil.deepClone(((IDataCodable) wrapperList.get(i)).getIData());
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
			
			this.iDataMap.put(abstractObject, interactionWrapperValues);
		}
		return this.iDataMap.getIData();
	}

	public void setFromData(IData data) {
		this.setIData(data);
	}

	public com.wm.util.Values getValues() {
		IData data = getIData();
		com.wm.util.Values retval = com.wm.util.Values.use(data);
		return retval;
	}

	public void setValues(com.wm.util.Values values) {
		// A null Values is ignored rather than passed to setIData.
		if (values == null) {
			return;
		}
		IData data = values.getIData();
		setIData(data);
	}

	public boolean isEmpty() {
		// Counts names, not wrappers, so a name whose list remove has emptied still makes this
		// false.
		return wrapperMap.size() <= 0;
	}
}
