package com.zallador.wsstack.json;

import org.apache.axis2.json.JSONOMBuilder;

/**
 * The message builder of JSON content: builds the message element from a JSON body in the
 * mapped convention (Axis2's JSONOMBuilder). Its type marks a JSON response for the message
 * handlers.
 */
public class JsonBuilder extends JSONOMBuilder {
}
