/*
 * Picks the Axis2 builder and formatter for a message from its "ContentType" property. The exact
 * IData object-reference type gets the shared IData builder or formatter, and any other non-null
 * value goes to Axis2's own lookup. A missing property, or an AxisFault during lookup, yields null
 * rather than an exception.
 */
package com.zallador.cloudstreams.axis2;

import com.zallador.cloudstreams.axis2.idata.IDataBuilder;
import com.zallador.cloudstreams.axis2.idata.IDataConstants;
import com.zallador.cloudstreams.axis2.idata.IDataMessageFormatter;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.TransportUtils;

/**
 * Provides the Axis2 builder and formatter for a message, using the IData
 * builder and formatter for IData object references.
 */
public class CloudStreamsFormatterBuilderProvider implements
        ICloudStreamsFormatterBuilderProvider, ICloudStreamsLogger {
    /**
     * Shared by every provider instance and every message; the static accessor and
     * getCloudStreamsBuilder both return this same object.
     */
    final static IDataBuilder idataBuilder = new IDataBuilder();

    /**
     * Shared in the same way as the builder, for the outgoing direction.
     */
    final static IDataMessageFormatter idataFormatter = new IDataMessageFormatter();

    public MessageFormatter getFormatter(MessageContext msgCtx) {
        MessageFormatter formatter = null;
        Object contentType = msgCtx.getProperty("ContentType");
        if (contentType != null) {
            try {
                // Compared with equals on the raw property, so a value carrying parameters, such
                // as a charset suffix, does not match and falls through to the Axis2 lookup.
                if (contentType.equals(IDataConstants.IDATA_OBJECT_CONTENT_TYPE)) {
                    formatter = getFormatter();
                } else {
                    formatter = TransportUtils.getMessageFormatter(msgCtx);
                }
            } catch (AxisFault axisFault) {
                // The fault is logged and swallowed, so the caller receives null and must handle
                // that.
                coreLogger.error("0101.0031", contentType);
            }
        }

        return formatter;
    }

    public Builder getBuilder(MessageContext msgCtx) {
        Builder builder = null;
        Object contentType = msgCtx.getProperty("ContentType");

        if (contentType != null) {
            try {
                if (contentType.equals(IDataConstants.IDATA_OBJECT_CONTENT_TYPE)) {
                    builder = getBuilder();
                } else {
                    builder = BuilderUtil.getBuilderFromSelector(contentType
                            .toString(), msgCtx);
                }
            } catch (AxisFault axisFault) {
                coreLogger.error("0101.0030", contentType);
            }
        }
        return builder;
    }

    public static IDataBuilder getBuilder() {
        return idataBuilder;
    }

    public static IDataMessageFormatter getFormatter() {
        return idataFormatter;
    }

    @Override
    public Builder getCloudStreamsBuilder() {
        return getBuilder();
    }

    @Override
    public MessageFormatter getCloudStreamsFormatter() {
        return getFormatter();
    }

}
