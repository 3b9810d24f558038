/*
 * Renders a text report of every MBean registered on the platform MBean server, with each readable
 * attribute's value, and holds it as an in-memory byte stream. The report is built once in the
 * constructor through buildMBeanList, and getInputStream hands out that stream as the entry's
 * content. Array-typed attribute values pass through convertArrayToCollection so they print as
 * their elements.
 */
package com.zallador.pg.diag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

/**
 * Generate a dump of the JVM's MBeans into a file.
 */
public class JVMResourceEntry extends ResourceEntry {

	/**
	 * Built once in the constructor; getInputStream returns this same instance on every call, so
	 * its read position carries over between reads.
	 */
	protected ByteArrayInputStream bais = null;

	/*---------------------------------------------------------------------------
	 *  Constructors
	 *--------------------------------------------------------------------------*/
	public JVMResourceEntry(String name) {
		super(name);
		buildMBeanList();
	}

	/*---------------------------------------------------------------------------
	 *  Methods that should be overridden
	 *--------------------------------------------------------------------------*/
	@Override
	protected InputStream getInputStream() throws IOException {
		return bais;
	}
	/*---------------------------------------------------------------------------
	 *  Private Methods
	 *--------------------------------------------------------------------------*/
	private void buildMBeanList(){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println(" JVM JMX MBeans Dump\t\t" + new Date().toString());
		pw.println("====================");
		MBeanServer mbServer = ManagementFactory.getPlatformMBeanServer();
		// The count and the listing come from separate calls, so the header count can differ from
		// the number of MBeans listed.
		int mbCount = mbServer.getMBeanCount();
		pw.println("JVM MBean Count: " + mbCount);
		pw.println(" Attribute Name & Value");
		pw.println(" ----------------------");

		// A null name and a null query match every registered MBean.
		Set<ObjectInstance> objInstances = mbServer.queryMBeans(null,null);
		Iterator<ObjectInstance> it = objInstances.iterator();
		ObjectInstance objInst = null;
		ObjectName objName = null;
		Object value = null;
		MBeanInfo mbInfo = null;
		int idx = 0;

		while (it.hasNext()) {
			++idx;
			objInst = it.next();
			objName = objInst.getObjectName();
			try {
				mbInfo = mbServer.getMBeanInfo(objName);
				pw.println(idx + ". " + objName);

				// Get list of the MBean's attributes
				String strValue = null;
				for(MBeanAttributeInfo attr : mbInfo.getAttributes()) {
					try {
						if (attr.isReadable()) {
							// Exceptions other than the two caught below, such as a failed
							// attribute lookup, go to the outer catch, which ends that MBean's
							// attribute list with a message and stack trace.
							value = mbServer.getAttribute(objName, attr.getName());
							//If attribute is a Array (denoted by data type string starting with '['), convert that into a Collection...
							String type = attr.getType();
							// JMX array types are JVM type names starting with "[", such as
							// "[Ljava.lang.String;".
							if ((type!=null) && (type.startsWith("["))) {
								value = convertArrayToCollection(value);
							}
							strValue = value==null ? "null" : value.toString();
						}
						else {
							strValue = "[not a JMX-readable attribute]";
						}
						pw.println("\t" + attr.getName() + " = " + strValue);
					}
					catch (RuntimeMBeanException re) {
						//e.g. An object's attribute may throw the exception RuntimeMBeanException, saying that exception is not implemented.
						pw.println("\t" + attr.getName() + " = " + re.getMessage());
					}
					catch (UnsupportedOperationException oe) {
						pw.println("\t" + attr.getName() + " = " + oe.getMessage());
					}
				}
			}
			catch (Exception e) {
				pw.println("Exception reading mbeans. " + e.getMessage());
				pw.println(stackTraceToString(e));
			}
		}
		// getBytes uses the platform default charset.
		bais = new ByteArrayInputStream(sw.toString().getBytes());
	}
	Object convertArrayToCollection(Object value) {
		// Only object arrays convert: String[]{"a","b"} becomes the string "[a, b]", and the
		// recursive call returns that string unchanged. Primitive arrays such as int[] are not
		// Object[] and pass through, printing with their default toString.
		if ((value instanceof Object[])){
			value = convertArrayToCollection(Arrays.toString((Object[]) value) );
		}
		return value;
	}
}
