package com.zallador.wsstack.json;

import org.apache.axis2.json.JSONMessageFormatter;

/**
 * The message formatter of JSON content: writes the message element as a JSON body in the mapped
 * convention (Axis2's JSONMessageFormatter). Its type marks a JSON request for the message
 * handlers.
 */
public class JsonFormatter extends JSONMessageFormatter {
}
