/*
 * Looks up a listener by the alias given in the service pipeline and writes its runtime state
 * history back as a stateDetails array. Each element holds a formatted dateTime and a stateMsg. A
 * pattern at optional/formatter replaces the default. A missing alias or an unknown listener
 * throws before the pipeline is changed.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class ListenerRuntimeStateService {
  
  private static final String DEFAULT_DATE_TIME_FORMATTER = "yyyy-MM-dd HH:mm:ss z";
  private static final String LISTENER_ALIAS = "listenerAlias";
  private static final String OPTIONAL_FORMATTER = "optional/formatter";
  private static final String STATE_DETAILS = "stateDetails";
  private static final String STATE_MSG = "stateMsg";
  private static final String DATE_TIME = "dateTime";
  
  public static final void listStateDetails(IData pipeline) throws Exception {
    //Fetch the input parameters
    String formatterPath = OPTIONAL_FORMATTER;
    String listenerAlias = ValuesEmulator.getString(pipeline, LISTENER_ALIAS);
    
    //Check for mandatory inputs
    if(StringUtil.isEmpty(listenerAlias)){
      throw new Exception("Listener alias is mandatory for listing listener state details");
    }
    
    // Keeps the listener name after the first colon, for use in the error message. An alias with
    // no colon is kept whole, because indexOf returns -1.
    String connection = listenerAlias.substring(listenerAlias.indexOf(":") + 1);
    NSNode node = Namespace.current().getNode(NSName.create(listenerAlias));
    if(node == null){
      String errorMessage = String.format("Could not load the listener %s from namespace ", connection);
      throw new RuntimeException(errorMessage);
    }
    
    //Load the date time formatter if specified in the service input
    Object formatterObj = IDataWmPathProcessor.getNode(pipeline, formatterPath);
    // An absent formatter becomes an empty string, which makes the next line fall back to the
    // default pattern. A non-String value at that path fails this cast.
    String formatterStr = formatterObj == null ? "" : (String) formatterObj;
    final String dateTimeFormatterPattern = StringUtil.isEmpty(formatterStr) ? DEFAULT_DATE_TIME_FORMATTER : formatterStr;
    ICloudStreamsLogger.streamingLogger.trace("0103.0054", new String[] { "Date time formatter chosen is: " + dateTimeFormatterPattern });
    
    // Assumes the alias names a CloudStreams listener node. Any other node type raises
    // ClassCastException.
    CloudStreamsListenerNode listenerNode = (CloudStreamsListenerNode) node;
    // This is the live history list. Entries are added at the front and the oldest is dropped once
    // capacity is reached, so the output lists the newest state first.
    List<ListenerRuntimeState.StateDetails> stateDetails = listenerNode.getRuntimeState().getStateDetails();
    // The array is sized to the list and filled in iteration order. A listener with no recorded
    // states yields an empty array.
    IData[] allStates = new IData[stateDetails.size()]; 
    int i = 0;
    for (ListenerRuntimeState.StateDetails eachState: stateDetails) {
      ZonedDateTime zonedDateTime = eachState.getZonedDateTime();
      // The pattern is parsed for each entry. An invalid pattern throws only when at least one
      // entry exists.
      DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(dateTimeFormatterPattern);
      String formattedDateTime = dateFormatter.format(zonedDateTime);
      
      String stateMsg = eachState.getErrorMsg();
      IDataMap stateMap = new IDataMap();
      stateMap.put(DATE_TIME, formattedDateTime);
      stateMap.put(STATE_MSG, stateMsg);
      ICloudStreamsLogger.streamingLogger.trace("0103.0054", new String[] { "Date time for state details is: " + formattedDateTime + " State message is: " + stateMsg });
      allStates[i++] = stateMap.getIData();  
    }
    // Writes the array under stateDetails, even when it is empty.
    ValuesEmulator.put(pipeline, STATE_DETAILS, allStates);
  }
}
