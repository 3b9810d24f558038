package com.zallador.mediator.api;

/**
 * API constants available to Integration Developers for different Mediator Java APIs available to Developers.
 */
public interface ApiConstants
{
	/** <p>Custom Context Variables namespace URI.</p> */
	public static final String CUSTOM_MEDIATOR_NS = "http://mediator.zallador.com/custom"; //$NON-NLS-1$
	
	/** <p>Custom Context Variables namespace URI prefix.</p> */
	public static final String CUSTOM_MEDIATOR_PREFIX = "mx"; //$NON-NLS-1$
	
	/** <p>Name of the default/core message context Context Variable.</p> */
	public static final String MEDIATOR_MESSAGE_CONTEXT = "MessageContext"; //$NON-NLS-1$
	
	/// SCHEMA-TYPES
	
	/** <p>Custom Context Variable schema type for Context Variables of type 'idata'.</p> */
	public static final String IDATA_SCHEMA_TYPE = "idata"; //$NON-NLS-1$
}
