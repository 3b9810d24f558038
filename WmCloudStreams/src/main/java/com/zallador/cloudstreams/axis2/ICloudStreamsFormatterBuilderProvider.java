/*
 * Contract for supplying the Axis2 builder and formatter, typed through the generic provider with
 * Axis2's Builder and MessageFormatter.
 */
package com.zallador.cloudstreams.axis2;

import com.zallador.cloudstreams.IFormatterBuilderProvider;

import org.apache.axis2.builder.Builder;
import org.apache.axis2.transport.MessageFormatter;

/**
 * Provides the Axis2 builder and formatter used by CloudStreams.
 */
public interface ICloudStreamsFormatterBuilderProvider extends
        IFormatterBuilderProvider<Builder, MessageFormatter> {
        
    final static String BEAN_NAME = "formatterBuilderProvider";

    /**
     * Both accessors take no message context, so their result cannot depend on the message.
     */
    public Builder getCloudStreamsBuilder();

    public MessageFormatter getCloudStreamsFormatter();
}
