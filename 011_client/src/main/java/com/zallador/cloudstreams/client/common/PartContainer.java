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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Container class for {@link PartEntry}. This class is used to maintain
 * operation specific part entries in the node.
 * </p>
 * <ul>
 * <li>{@link #getAllEntry()} : Returns a list of all part entries in this
 * container.</li>
 * <li>{@link #add(PartEntry)} : Adds {@link PartEntry} into the list, provides
 * index where this part entry was added.</li>
 * <li>{@link #getEntry(int)} :Returns an entry at mentioned index.</li>
 * <li>{@link #getIData()} : Returns a IData object out of all part entries in
 * the container.</li>
 * </ul>
 */
public class PartContainer<E extends PartEntry<? extends Part>>
		extends ListContainer<E> implements ValuesCodable, IDataCodable {

	/**
	 * Default constructor.
	 */
	public PartContainer() {
		super();
	}

	/**
	 * Constructor accepting list of entries.
	 */
	public PartContainer(List<E> s) {
		super(s);
	}

	/**
	 * Adds {@link PartEntry} into the list, provides index where this part
	 * entry was added.
	 * 
	 */
	public int add(E entry) {

		// -1 means the entry has no fixed position. Such entries are appended, and the index
		// reported by the superclass is returned.
		int index = entry.getIndex();

		if (index != -1) {
			super.add(index, entry);
			return index;
		} else {
			return super.add(entry);
		}
	}

	/**
	 * Returns an entry at mentioned index.
	 */
	public E getEntry(int index) {
		return super.getEntry(index);
	}

	public List<E> getAllEntry() {
		return super.getAllEntry();
	}

	@Override
	public void setIData(IData data) {

		// create an IDataMap
		IDataMap map = new IDataMap(data);

		// get all keys from it.
		Set<String> keySet = map.keySet();

		// iterate over them
		Iterator<String> iterator = keySet.iterator();

		// Every key whose value is an IData[] is read as a list of part entries, not only 'parts'.
		// Entries are added to the list from getAllEntry, after any entries already there.
		while (iterator.hasNext()) {

			String key = iterator.next();

			// get Object
			Object object = map.get(key);

			// PartEntries have 'parts' as whole as 'IData[]'
			if (object != null && object instanceof IData[]) {

				IData[] partEntryIDatas = (IData[]) object;

				List<E> allEntry = getAllEntry();

				for (IData entryIData : partEntryIDatas) {

					// A null element ends reading of this array, and later elements are skipped.
					if (entryIData == null) {
						break;
					}

					IDataMap partEntryMap = new IDataMap(entryIData);
					// get part's type
					IData partIData = (IData) partEntryMap.get("part");
					// The type is read from the nested 'part' when it exists, otherwise from the
					// entry itself. This matches the two layouts PartEntry.setIData accepts.
					String internalType = "";
					if (partIData == null) {
						internalType = ValuesEmulator.getString(entryIData,
								"type");
					} else {
						internalType = ValuesEmulator.getString(partIData,
								"type");
					}
					// A type that is not an InternalType constant name makes valueOf throw.
					InternalType type = InternalType.valueOf(internalType);

					switch (type) {
					case TEXT:
						// Parts start empty, and setIData fills them from entryIData.
						TextPart textPart = new TextPart(null, null);
						PartEntry<Part> textPartEntry = new PartEntry<Part>(
								textPart);
						textPartEntry.setIData(entryIData); 
						allEntry.add((E) textPartEntry);
						break;
					case FILE:
						FilePart filePart = new FilePart(null, null, null);
						PartEntry<Part> filePartEntry = new PartEntry<Part>(
								filePart);
						filePartEntry.setIData(entryIData);
						allEntry.add((E) filePartEntry);
						break;
					case DOCUMENT:
						@SuppressWarnings("unchecked")
						DocumentPart<Object> docPart = new DocumentPart<Object>(
								null, null, null);
						@SuppressWarnings("unchecked")
						PartEntry<Part> docPartEntry = new PartEntry<Part>(
								docPart);
						docPartEntry.setIData(entryIData);
						allEntry.add((E) docPartEntry);
						break;
					default:
						break;
					}
				}

			}

		}
	}

	@Override
	public IData getIData() {

		List<E> partEntries = getAllEntry();

		// All entries go under the single key 'parts', the form setIData reads back.
		IData[] entries = new IData[partEntries.size()];

		int index = 0;

		for (E entry : partEntries) {

			IData iData;
			try {
				// FILE parts are stored as returned. Other parts are deep-cloned, so later changes
				// to the entries do not reach this IData.
				if (entry.getPart().getInternalType() == InternalType.FILE) {
					
					iData = ((IDataCodable) entry).getIData();
					entries[index++] = iData;
					
				} else {
					
					iData = IDataUtil
							.deepClone(((IDataCodable) entry).getIData());
					entries[index++] = iData; 
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A part that cannot be cloned is stored as returned.
				entries[index++] = ((IDataCodable) entry).getIData();
			}

		}

		IData partsIData = IDataFactory.create();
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
		// A null Values leaves the container unchanged.
		if (values == null) {
			return;
		}
		IData data = values.getIData();
		setIData(data);
	}

	@Override
	public String toString() {
		StringBuffer partContainerBuffer = new StringBuffer();
		List<PartEntry<? extends Part>> allEntry = (List<PartEntry<? extends Part>>) (List) getAllEntry();
		for (PartEntry<? extends Part> partEntry : allEntry) {
			partContainerBuffer.append(partEntry.toString());
			partContainerBuffer.append("\n");
		}
		return partContainerBuffer.toString();
	}

}
