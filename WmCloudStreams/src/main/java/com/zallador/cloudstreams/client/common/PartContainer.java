/*
 * Keeps part entries in list order and converts them to and from IData. add places an entry at the
 * position its own index names, or appends it when that index is -1. setIData rebuilds entries
 * from every IData[] value in the input, picking a text, file or document part by the "type" field
 * and letting each new entry read its own fields. getIData writes the entries back as one IData[]
 * under the key "parts", so its output can be fed to setIData. getValues and setValues go through
 * these same two methods.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * A container of {@link PartEntry} objects.
 */
public class PartContainer<E extends PartEntry<? extends Part>> extends ListContainer<E> implements ValuesCodable,IDataCodable{
    /**
     * Constructs a new part container object.
     */
    public PartContainer() {
        super();
    }

    /**
     * Constructs a new part container object.
     */
    public PartContainer(List<E> s) {
        super(s);
    }

    /**
     * Add a part entry to the container. If the part entry index number is valid, the part entry
     * object is inserted at that index and returned as the index position.
     * 
     * @param part entry object
     * @return int
     */
    @Override
    public int add(E e) {
        int index = e.getIndex();

        // The entry's own index decides where it goes; for -1 the returned position is whatever
        // the parent's append reports.
        if (index != -1) {
            super.add(index, e);
            return index;
        }
        return super.add(e);
    }

    /**
     * Returns the part entry.
     * 
     * @param index index of the element to return
     * @return element at the specified index
     */
    @Override
    public E getEntry(int i) {
        return super.getEntry(i);
    }

    /**
     * Returns all part entries in the container.
     * 
     * @return List<E> of PartEntry
     */
    @Override
    public List<E> getAllEntry() {
        return super.getAllEntry();
    }

	@SuppressWarnings("unchecked")
	@Override
	public void setIData(IData data) {
		
            IDataMap map = new IDataMap(data);
            Set<String> keySet = map.keySet();

            // Every key whose value is an IData[] is read as a list of entries, so any key name
            // works, including the "parts" key that getIData writes; values of other types are
            // skipped.
            for (String key : keySet) {
                Object object = map.get(key);
                if (object != null) {
                    if (object instanceof IData[]) {
                        IData[] partEntryIDatas = (IData[]) object;
                        List<E> allEntry = getAllEntry();
                        for (IData entryIData : partEntryIDatas) {
                        	// A null element ends the loop, so later elements of the same array
                        	// are not read, though arrays under other keys still are.
                        	if ( entryIData == null ) {
                        		break;
                        	}
                            IDataMap partEntryMap = new IDataMap(entryIData);
                            IData partIData = (IData) partEntryMap.get("part");
                            String internalType = "";
                            // The type comes from the nested "part" document when there is one,
                            // else from the entry itself; for example, an entry with type "TEXT"
                            // and no "part" yields a text part.
                            if ( partIData == null ) {
                            	internalType = ValuesEmulator.getString(entryIData, "type");
                            } else {
                            	internalType = ValuesEmulator.getString(partIData, "type");
                            }
                            
                            // valueOf needs the exact constant name, so a null or unknown type
                            // string throws and stops the rest of the input from being read.
                            InternalType type = InternalType.valueOf(internalType);
                            
        					switch (type) {
        					case TEXT:
        						// The part is built with null arguments and filled from entryIData
        						// through the entry's setIData.
        						TextPart textPart = new TextPart(null,null);
								PartEntry<Part> textPartEntry = new PartEntry<Part>(textPart);
        						textPartEntry.setIData(entryIData);
        						// Because of erasure the cast to E is not checked at runtime,
        						// which is why the method suppresses the warning.
        						allEntry.add((E)textPartEntry);
        						break;
        					case FILE:
        						FilePart filePart = new FilePart(null,null,null);
								PartEntry<Part> filePartEntry = new PartEntry<Part>(filePart);
        						filePartEntry.setIData(entryIData);
        						allEntry.add((E)filePartEntry);
        						break;
        					case DOCUMENT:
        						final DocumentPart<Object> docPart = new DocumentPart<Object>(null,null,null);
								final PartEntry<Part> docPartEntry = new PartEntry<Part>(docPart);
        						docPartEntry.setIData(entryIData);
        						allEntry.add((E) docPartEntry);
        						break;
        					default:
        						// other types are ignored
        						break;
        					}
                        }
                    }
                }
            }
		
	}

	@Override
	public IData getIData() {
		
        List<E> partEntries = getAllEntry();
        // The array is sized to the entry count, and index advances once per entry on both the
        // clone path and the failure path, so every slot is filled.
        IData[] entries = new IData[partEntries.size()];
        int index =0;
        
        for (E entry : partEntries) {
        	
            try {
            	// File parts are passed on as they are, without cloning.
            	if(entry.getPart().getInternalType() == InternalType.FILE) {
            		final IData iData = ((IDataCodable)entry).getIData();
                    entries[index++]= iData;
            	} else {
            		final IData iData = IDataUtil.deepClone(((IDataCodable)entry).getIData());
                    entries[index++]= iData;
            	}
            } catch (IOException e) {
                e.printStackTrace();
                // A part that cannot be cloned is stored as returned.
                entries[index++] = ((IDataCodable)entry).getIData();
            }          
        }
        
        // The result holds a single key, "parts", which setIData accepts because it reads any
        // IData[] value.
        final IData partsIData = IDataFactory.create();
        IDataCursor cursor = partsIData.getCursor();
        cursor.insertAfter("parts", entries);
        cursor.destroy();
        return partsIData;
	}
	
	@Override
	public Values getValues() {
		
		IData data = getIData();
		return Values.use(data);
	}

	@Override
	public void setValues(Values values) {
		
		// A null Values is ignored and leaves the current entries unchanged.
		if(values == null) {
			return;
		}
		IData data = values.getIData();
		setIData(data);
		
	}
	
	@Override
	public String toString() {
		StringBuffer partContainerBuffer = new StringBuffer();
	
		@SuppressWarnings("unchecked")
		List<PartEntry<? extends Part>> allEntry = (List<PartEntry<? extends Part>>) getAllEntry();
        
		// Each entry's own toString is followed by a newline, so an empty container gives an empty
		// string.
		for(PartEntry<? extends Part> partEntry: allEntry) {
			partContainerBuffer.append(partEntry.toString());
			partContainerBuffer.append("\n");
		}
		
		return partContainerBuffer.toString();
	}
}
