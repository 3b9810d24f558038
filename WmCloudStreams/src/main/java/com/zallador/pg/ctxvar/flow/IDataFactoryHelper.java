/*
 * Converts context variable values between the server's IData form and the types the variables
 * hold, through one lazily created shared instance. The create direction packs a
 * SoapEnvelopeWrapper's header blocks, a Map's entries or a List's elements into an IData. The
 * extract direction unpacks an IData into a list of SOAP header blocks or a String map, chosen by
 * which special variable the QName names. Element references are returned unchanged in both
 * directions.
 */
package com.zallador.pg.ctxvar.flow;

import com.zallador.pg.ctxvar.ContextVariableException;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.ctxvar.SoapEnvelopeWrapper;
import com.zallador.pg.logging.PGLoggingResources;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.context.MessageContext;

/**
 * Contains routines to convert between integration server's IData construct and other universal data types.
 * It is assumed that the context variable is one of the 'special' recognized variables and the code responds accordingly.
 *
 */
class IDataFactoryHelper {
	/**
	 * Shared logger; each rejected value is logged under the same message code that the thrown
	 * ContextVariableException carries.
	 */
	protected static com.zallador.pg.logging.PGLoggingResources LOG_RES = new com.zallador.pg.logging.PGLoggingResources(
			IDataFactoryHelper.class, PGLoggingResources.LoggingFacility.CORE);

	protected final String BUNDLE_NAME = IDataFactoryHelper.LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = IDataFactoryHelper.LOG_RES.loader();

	private static IDataFactoryHelper _me = null;

	private IDataFactoryHelper() {
	}

	/**
	 * Synchronized so that concurrent first calls cannot both see null and create two instances.
	 */
	public synchronized static IDataFactoryHelper inst() {
		if (_me == null) {
			_me = new IDataFactoryHelper();
		}
		return _me;
	}

	public Serializable createIDataContextVariableValue(
			Serializable serValue, QName varNameQ, MessageContext msgCtx) {
		// Branch on the object for soap headers, maps and lists
		Object[][] values = null;
		// Null values, values already in IData form and element references skip conversion and are
		// returned as given.
		if (!((serValue == null) || (serValue instanceof IData) || ContextVariableManager
				.isElementReference(varNameQ))) {
			if (serValue instanceof SoapEnvelopeWrapper) {
				// Get soap headers
				SoapEnvelopeWrapper soapWrapper = (SoapEnvelopeWrapper) serValue;
				List<SOAPHeaderBlock> headers = soapWrapper.getHeaderBlocks();
				// Header blocks are keyed by their position as a string, so two headers become
				// keys "0" and "1"; a wrapper with no headers yields an empty IData.
				values = new Object[headers.size()][2];
				// Build pipeline with each header element
				int idx = 0;
				for (SOAPHeaderBlock header : headers) {
					values[idx][0] = "" + idx;
					values[idx][1] = header;
					idx = idx + 1;
				}
				// Put values into pipeline
				IData wmData = IDataFactory.create(values);
				serValue = (Serializable) wmData;
			} else if (serValue instanceof Map) {
				// Raw map keys become IData keys unchanged, in the map's own iteration order.
				Map iDataMap = (Map) serValue;
				// Build pipeline with Map values
				values = new Object[iDataMap.size()][2];
				Object key = null;
				Object value = null;
				Iterator mapIter = iDataMap.keySet().iterator();
				int idx = 0;
				while (mapIter.hasNext()) {
					key = mapIter.next();
					value = iDataMap.get(key);
					values[idx][0] = key;
					values[idx][1] = value;
					idx++;
				}
				// Put values into pipeline
				IData wmData = IDataFactory.create(values);
				serValue = (Serializable) wmData;
			} else if (serValue instanceof List) {
				List iDataList = (List) serValue;
				// Build pipeline with each list element
				int sz = iDataList.size();
				values = new Object[sz][2];
				// As with headers, each element is keyed by its index string, so the list
				// ["a","b"] becomes {"0":"a","1":"b"}.
				for (int idx = 0; idx < sz; idx++) {
					values[idx][0] = "" + idx;
					values[idx][1] = iDataList.get(idx);
				}
				IData wmData = IDataFactory.create(values);
				serValue = (Serializable) wmData;
			} else {
				// Unhandled type
				LOG_RES.logger().error(
						"0050.0347", new Object[]{varNameQ, serValue.getClass().getName()});
				// Any other type is logged and rejected with code 0050.0347, citing the variable
				// name and the value's class.
				throw new ContextVariableException(IDataFactoryHelper.class, "0050.0347",
						new Object[]{varNameQ, serValue.getClass().getName()});
			}
		}
		return serValue;
	}

	public Serializable extractIDataContextVariableValue(
			QName varNameQ, Serializable serValue, MessageContext msgCtx)
			throws ContextVariableException {
		// Element references are returned untouched, matching the create direction.
		if (!ContextVariableManager.isElementReference(varNameQ)) {
			IData wmData = null;
			if (serValue instanceof IData) {
				wmData = (IData) serValue;
			} else {
				LOG_RES.logger().error(
						"0050.0343", new Object[]{varNameQ, serValue.getClass().getName()});
				throw new ContextVariableException(IDataFactoryHelper.class, "0050.0343",
						new Object[]{varNameQ, serValue.getClass().getName()});
			}

			IDataCursor cursor = null;
			// Only the SOAP headers and protocol headers variables are unpacked; any other
			// IData-typed variable is returned still as IData.
			if (MediatorContextVariableType.SOAP_HEADERS.toQName().equals(
					varNameQ)) {
				ArrayList<SOAPHeaderBlock> hdrKids = new ArrayList<SOAPHeaderBlock>();
				String hdrKey = null;
				SOAPHeaderBlock hdrValue = null;
				Object obj = null;

				try {
					cursor = wmData.getCursor();
					// Keys are ignored and blocks are collected in cursor order, so an IData built
					// by the create method gives back its headers in their original order.
					while (cursor.next()) {
						hdrKey = cursor.getKey();
						obj = cursor.getValue();

						if (obj instanceof SOAPHeaderBlock) {
							hdrValue = (SOAPHeaderBlock) obj;
							hdrKids.add(hdrValue);
						} else {
							// A null entry is reported with a null class name; the message names
							// OMElement as the expected type.
							String badClass = (obj == null) ? null : obj.getClass().getName();
							LOG_RES.logger().error(
									"0050.0344", new Object[]{varNameQ,
									badClass,
									OMElement.class.getName()});
							throw new ContextVariableException(IDataFactoryHelper.class,
									"0050.0344", new Object[]{varNameQ, badClass, OMElement.class
											.getName()});
						}
					}
				} finally {
					// The cursor is destroyed even when a bad entry throws partway through.
					if (cursor != null) {
						cursor.destroy();
						cursor = null;
					}
				}// end try-finally
				serValue = hdrKids;
			} else if (MediatorContextVariableType.PROTOCOL_HEADERS.toQName()
					.equals(varNameQ)) {
				Map<String, String> hdrsMap = new HashMap<String, String>();
				String hdrKey = null;
				String hdrValue = null;

				try {
					cursor = wmData.getCursor();
					while (cursor.next()) {
						hdrKey = cursor.getKey();
						// The cast throws ClassCastException for any non-String value, and a
						// repeated key keeps the later value.
						hdrValue = (String) cursor.getValue();
						hdrsMap.put(hdrKey, hdrValue);
					}
					serValue = (Serializable) hdrsMap;
				} finally {
					if (cursor != null) {
						cursor.destroy();
					}
				}// end try-finally
			} // end if-elseif
		} // end if isElementReference

		return serValue;
	}
}
