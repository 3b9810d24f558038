/* Stand-in for the host integration server's API: makes journal loggers that log through log4j2. */
package com.webmethods.sc.logging.log4j2.logger;

public class WmLoggerFactory {
    protected final LoggerFactoryContext context;

    protected WmLoggerFactory(LoggerFactoryContext context) { this.context = context; }

    public static WmLoggerFactory getInstance(LoggerFactoryContext context) { return new WmLoggerFactory(context); }

    public WmJournalLogger create(WmLoggerContext ctx) {
        return new WmJournalLogger(loggerName(ctx), ctx.getResourceBundleName(), ctx.getComponentId(), ctx.getResourceClassLoader());
    }

    protected String loggerName(WmLoggerContext ctx) {
        String base = context == null || context.getBaseLoggerName() == null ? "IS" : context.getBaseLoggerName();
        return base + "." + ctx.getComponentId() + "." + ctx.getSubcomponentId();
    }

    public String toString() { return "WmLoggerFactory[" + context + "]"; }
}
