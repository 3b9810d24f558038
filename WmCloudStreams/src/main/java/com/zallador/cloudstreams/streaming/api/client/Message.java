/*
 * Base message type, stored as a map from string keys to arbitrary values.
 */
package com.zallador.cloudstreams.streaming.api.client;

import java.util.HashMap;

public abstract class Message extends HashMap<String, Object>
{}
