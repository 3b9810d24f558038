package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Encapsulates the functionality necessary for formatting a set of {@link SnmpVariables} as a SNMP V1/V3 trap.
 */
public class PduBuilder 
{	
	/**
	 * 0xFFFFFFFF hundredths of a second is about 497 days of uptime.
	 */
	private static final long MAX_TIME_TICK = 0x00000000FFFFFFFFL;   // max unsigned 32 bit value
	  
	/**
	 * Standard sysUpTime.0 and snmpTrapOID.0 instances; SNMPv2-style traps carry them as the first
	 * and second bindings.
	 */
	public static final OID sysUpTimeOID = new OID("1.3.6.1.2.1.1.3.0");
    public static final OID snmpTrapOID = new OID("1.3.6.1.6.3.1.1.4.1.0");
	/** The class level PG logging resources instance */
	static final PGLoggingResources LOG_RES = new PGLoggingResources(PduBuilder.class, PGLoggingResources.LoggingFacility.MEN_ALERT);
	
	/** The class level PG {@link WmJournalLogger} instance */
	static final WmJournalLogger logger = LOG_RES.logger();
	
	/**
	 * Stays null until init() runs; getTrapV3Pdu uses whatever value it holds at that moment.
	 */
	private OctetString engineId = null;
	/**
	 * Initializes this instance's context engine id.
	 *
	 */
	public void init()
	{
		// Use the target name as the context engine id
		String targetName = PolicyGateway.getInstance().getTargetName();
		// A null target name becomes an empty engine id instead of leaving the field null.
		engineId = new OctetString(targetName == null ? "" : targetName);
	}
	
	/**
	 * Creates a {@link PDUv1} instance for the supplied SNMP trap/alarm of the supplied start time (in milliseconds) and associated {@link Map} of {@link SnmpVariables}.
	 * 
	 * @param trap A {@link SnmpAlerts} instance, specifying the desired SNMP trap/alarm.
	 * @param sysUpTimeMillis The desired number of milliseconds elapsed since system runtime initialization.
	 * @param variables A {@link Map} instance whose keys correspond to a series of {@link SnmpVariables}, and whose values their corresponding values to be included in the newly generated {@link PDUv1} instance.
	 * @return A {@link PDUv1} instance, encapsulating the supplied trap data.
	 */
	public PDU getTrapV1Pdu(SnmpAlerts trap, long sysUpTimeMillis, Map <SnmpVariables, Object> variables)
	{
		// With a null map the PDU carries only type, agent address and timestamp; no enterprise
		// OID or specific trap id is set.
		PDUv1 pdu = new PDUv1();
		pdu.setType(PDU.V1TRAP);
		pdu.setAgentAddress(getAgentAddress());
		pdu.setTimestamp(getTimeTicks(sysUpTimeMillis));
	 
		// add the trap oid and variables if we have variables.
		if (variables != null) {
			addTrapOid(trap, pdu);
			addTrapVariables(variables, pdu);
		}
		
		return pdu;
	}
	  
	  /**
	   * Converts milliseconds to time ticks in hundredths of a second, e.g. 123456 ms gives 12345;
	   * results beyond 32 bits are clamped to MAX_TIME_TICK and negative input is returned
	   * unchanged.
	   */
	  private long getTimeTicks(long milliseconds) 
	  {
	    long timeTicks = milliseconds;

	    if (milliseconds >= 0) {
	      timeTicks = milliseconds / 10L;
	      if (timeTicks > MAX_TIME_TICK) {
	        timeTicks = MAX_TIME_TICK;
	      }
	    }
	    return timeTicks;
	  }

	  private IpAddress getAgentAddress()
	  {
	    IpAddress addr;
	    try
	    {
	      // If the local host cannot be resolved, the error is logged and a default-constructed
	      // address is used, so trap building does not fail here.
	      addr = new IpAddress(InetAddress.getLocalHost());
	    }
	    catch (UnknownHostException e)
	    {
	      LOG_RES.logger().error("0202.0019");
	      addr = new IpAddress();
	    }
	    return addr;
	  }
	
	/**
	 * Creates a {@link ScopedPDU} instance for the supplied SNMP trap/alarm of the supplied start time (in milliseconds) and associated {@link Map} of {@link SnmpVariables}.
	 * 
	 * @param trap A {@link SnmpAlerts} instance, specifying the desired SNMP trap/alarm.
	 * @param sysUpTimeMillis The desired number of milliseconds elapsed since system runtime initialization.
	 * @param variables A {@link Map} instance whose keys correspond to a series of {@link SnmpVariables}, and whose values their corresponding values to be included in the newly generated {@link ScopedPDU} instance.
	 * @return A {@link ScopedPDU} instance, encapsulating the supplied trap data.
	 */
	public ScopedPDU getTrapV3Pdu(SnmpAlerts trap, long sysUpTimeMillis, Map <SnmpVariables, Object> variables)
	{
		  // generate a new scoped PDU
		  ScopedPDU pdu = new ScopedPDU();
		  
		  // set pdu type
		  pdu.setType(PDU.TRAP);
		  
		  // set the context name and context engine id
		  pdu.setContextName(new OctetString(trap.getEventName()));
		  pdu.setContextEngineID(engineId);
		  
		  // add sysuptime
		  pdu.add(new VariableBinding(sysUpTimeOID, new TimeTicks(getTimeTicks(sysUpTimeMillis))));

		  // add the trap oid and variables if we have variables.
		  if (variables != null) {
			  // Runs after the sysUpTime binding so snmpTrapOID stays second, as SNMPv2 traps
			  // require.
			  addTrapOid(trap, pdu);
			  addTrapVariables(variables, pdu);
		  }
		  
		  return pdu;    
	}
	
	private void addTrapOid(SnmpAlerts trap, PDU pdu) throws PGException{
	    // V2/V3 traps name the alert through snmpTrapOID plus a binding of the alert OID to its
	    // event name; V1 traps use the enterprise-specific generic trap with the alert id and OID
	    // instead.
	    if (pdu instanceof ScopedPDU) {
	        ((ScopedPDU) pdu).add(new VariableBinding(snmpTrapOID, new OID(trap.getOid())));
	        ((ScopedPDU) pdu).add(new VariableBinding(new OID(trap.getOid()), new OctetString(trap.getEventName())));
	    } else if(pdu instanceof PDUv1) {
	      ((PDUv1) pdu).setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
	      ((PDUv1) pdu).setSpecificTrap(trap.getId());
	      ((PDUv1) pdu).setEnterprise(new OID(trap.getOid()));
	    }
	}
	
   	 /**
	 * Adds each {@link SnmpVariables} to the supplied {@link PDU}.
	 * 
	 * @param variables A {@link Map} instance whose keys correspond to a series of {@link SnmpVariables}, and whose values their corresponding values to be included in the newly generated {@link ScopedPDU} instance.
	 * @param pdu The {@link PDU} instance against which to work.
	 */
	private void addTrapVariables(Map <SnmpVariables, Object> variables, PDU pdu)
	{
		
		
		// Bindings follow the map's iteration order, which for the formatters' HashMap is
		// unspecified.
		Set<Entry<SnmpVariables, Object>> entries = variables.entrySet();
		Iterator<Entry<SnmpVariables, Object>> iter = entries.iterator();
		while(iter.hasNext())
		{
			Entry<SnmpVariables, Object> entry = iter.next();
			
			SnmpVariables variable = entry.getKey();
			Object data = entry.getValue();  
			Object o = null;
			
			OID oid = new OID(variable.getOid());
			boolean badData = false;
			
			// Null values become an SNMP Null binding so the variable is still reported.
			if(data == null)
			{
				o = new Null();
			}
			else if(variable.getDataType() == VariableTypes.Integer)
			{
				if(data instanceof Integer)
				{
					o = new Integer32((Integer)data);
				}
				else
				{
					try
					{
						// Non-Integer values are parsed from their string form, e.g. "42" gives
						// Integer32 42; unparsable text drops this variable.
						o = new Integer32(Integer.parseInt("" + data));
					}
					catch(NumberFormatException nfe)
					{
						badData = true;
					}
				}
			}
			else if(variable.getDataType() == VariableTypes.OctetString)
			{
				o = new OctetString("" + data);
			}
			else if(variable.getDataType() == VariableTypes.Long)
			{
				if(data instanceof Long)
				{
					// Long variables are encoded as UnsignedInteger32.
					o = new UnsignedInteger32((Long)data);
				}
				else
				{
					try
					{
						o = new UnsignedInteger32(Long.parseLong("" + data));
					}
					catch(NumberFormatException nfe)
					{
						badData = true;
					}
				}
			}
			else
			{
				// Unrecognised data types fall back to OctetString text.
				o = new OctetString("" + data);
			}
			
			// An unconvertible value is logged with its PDU name, type and data and omitted; the
			// remaining variables are still added.
			if(badData)
			{
				LOG_RES.logger().error("0202.0002", new Object [] { variable.getPduName(), variable.getDataType(), data});
			}
			else
			{
				pdu.add(new VariableBinding(oid, (Variable)o));
			}
		}
	}
}
