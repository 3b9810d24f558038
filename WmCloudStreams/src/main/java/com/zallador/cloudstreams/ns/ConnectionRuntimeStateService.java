/*
 * Looks up a connection by the alias given in the service pipeline and writes its recorded runtime
 * state history back to the pipeline as a stateDetails array. Each element holds a formatted
 * dateTime and a stateMsg. A pattern at optional/formatter replaces the default date pattern. A
 * missing alias or an alias with no node in the namespace throws before anything is written to the
 * pipeline.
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

public class ConnectionRuntimeStateService {
  
  private static final String DEFAULT_DATE_TIME_FORMATTER = "yyyy-MM-dd HH:mm:ss z";
  private static final String CONNECTION_ALIAS = "connectionAlias";
  private static final String OPTIONAL_FORMATTER = "optional/formatter";
  private static final String STATE_DETAILS = "stateDetails";
  private static final String STATE_MSG = "stateMsg";
  private static final String DATE_TIME = "dateTime";
  
  public static final void listStateDetails(IData pipeline) throws Exception {
    //Fetch the input parameters
    String formatterPath = OPTIONAL_FORMATTER;
    String connectionAlias = ValuesEmulator.getString(pipeline, CONNECTION_ALIAS);
    
    //Check for mandatory inputs
    if(StringUtil.isEmpty(connectionAlias)){
      throw new Exception("Connection alias is mandatory for listing connection state details");
    }
    
    // Keeps the text after the first colon for the error message. For example, "folder:conn" gives
    // "conn". An alias with no colon is kept whole, because indexOf returns -1 and substring(0) is
    // the full string.
    String connection = connectionAlias.substring(connectionAlias.indexOf(":") + 1);
    NSNode node = Namespace.current().getNode(NSName.create(connectionAlias));
    if(node == null){
      String errorMessage = String.format("Could not load the connection %s from namespace ", connection);
      throw new RuntimeException(errorMessage);
    }
    
    //Load the date time formatter if specified in the service input
    Object formatterObj = IDataWmPathProcessor.getNode(pipeline, formatterPath);
    // An absent formatter becomes an empty string so that the default pattern is picked on the
    // next line. A non-String value at that path fails this cast.
    String formatterStr = formatterObj == null ? "" : (String) formatterObj;
    // The default pattern prints the year, month and day, then 24-hour time, then the zone name.
    final String dateTimeFormatterPattern = StringUtil.isEmpty(formatterStr) ? DEFAULT_DATE_TIME_FORMATTER : formatterStr;
    ICloudStreamsLogger.connectionLogger.trace("0502.0229", new String[] { "Date time formatter chosen is: " + dateTimeFormatterPattern });
    
    // Assumes the alias names a CloudStreams connection node. Any other node type raises
    // ClassCastException here.
    CloudstreamConnectionDataNode connectionNode = (CloudstreamConnectionDataNode) node;
    List<ConnectionRuntimeState.StateDetails> stateDetails = connectionNode.getRuntimeState().getStateDetails();
    // The array is sized to the list, so the loop fills every slot in list order. An empty history
    // still yields an empty array rather than no output.
    IData[] allStates = new IData[stateDetails.size()]; 
    int i = 0;
    for (ConnectionRuntimeState.StateDetails eachState: stateDetails) {
      ZonedDateTime zonedDateTime = eachState.getZonedDateTime();
      // The pattern is parsed once per entry. An invalid pattern fails only when at least one
      // entry exists.
      DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(dateTimeFormatterPattern);
      String formattedDateTime = dateFormatter.format(zonedDateTime);
      
      String stateMsg = eachState.getErrorMsg();
      IDataMap stateMap = new IDataMap();
      stateMap.put(DATE_TIME, formattedDateTime);
      stateMap.put(STATE_MSG, stateMsg);
      ICloudStreamsLogger.connectionLogger.trace("0502.0229", new String[] { "Date time for state details is: " + formattedDateTime + " State message is: " + stateMsg });
      allStates[i++] = stateMap.getIData();  
    }
    // Puts the result under stateDetails, whether or not the history is empty.
    ValuesEmulator.put(pipeline, STATE_DETAILS, allStates);
  }
}
