/* Stand-in for the host integration server's API: makes (older) journal loggers that log through log4j2. */
package com.webmethods.sc.logging.log4j;

public class WmLoggerFactory extends com.webmethods.sc.logging.log4j2.logger.WmLoggerFactory {
    protected WmLoggerFactory(LoggerFactoryContext context) { super(context); }

    public static WmLoggerFactory getInstance(LoggerFactoryContext context) { return new WmLoggerFactory(context); }

    public WmJournalLogger create(WmLoggerContext ctx, ClassLoader loader) {
        return new com.webmethods.sc.logging.log4j2.logger.WmJournalLogger(loggerName(ctx), ctx.getResourceBundleName(), ctx.getComponentId(),
                loader != null ? loader : ctx.getResourceClassLoader());
    }
}
