/*
 * An exception with no state or behavior of its own: every constructor passes its arguments
 * unchanged, in the same order, to the LocalizedException constructor with the matching parameter
 * list.
 */
package com.zallador.cloudstreams.vs.api;

import com.webmethods.sc.LocalizedException;

public class VirtualServiceRuntimeException extends LocalizedException
{

    /**
     * Carries no message key, substitution, cause or bundle.
     */
    public VirtualServiceRuntimeException()
    {
        super();
    }

    /**
     * Takes a single substitution object for the key, unlike the array forms below that take
     * several.
     */
    public VirtualServiceRuntimeException(final String msgKey,
                                          final Object msgSubstitution,
                                          final String bundleBaseName,
                                          final ClassLoader bundleClassLoader)
    {
        super(msgKey, msgSubstitution, bundleBaseName, bundleClassLoader);
    }

    /**
     * Keeps the underlying failure as the cause along with the key and the throwing object.
     */
    public VirtualServiceRuntimeException(final String msgKey,
                                          final Object exceptionThrower,
                                          final Throwable exceptionCause)
    {
        super(msgKey, exceptionThrower, exceptionCause);
    }

    public VirtualServiceRuntimeException(final String msgKey,
                                          final Object exceptionThrower)
    {
        super(msgKey, exceptionThrower);
    }

    public VirtualServiceRuntimeException(final String msgKey,
                                          final Object[] msgSubstitutions,
                                          final Object exceptionThrower)
    {
        super(msgKey, msgSubstitutions, exceptionThrower);
    }

    /**
     * Array substitutions with a bundle base name and class loader, but no cause or thrower.
     */
    public VirtualServiceRuntimeException(final String msgKey,
                                          final Object[] msgSubstitutions,
                                          final String bundleBaseName,
                                          final ClassLoader bundleClassLoader)
    {
        super(msgKey, msgSubstitutions, bundleBaseName, bundleClassLoader);
    }

    /**
     * Combines substitutions, cause and thrower, with the cause placed before the thrower.
     */
    public VirtualServiceRuntimeException(final String msgKey,
                                          final Object[] msgSubstitutions,
                                          final Throwable exceptionCause,
                                          final Object exceptionThrower)
    {
        super(msgKey, msgSubstitutions, exceptionCause, exceptionThrower);
    }

    public VirtualServiceRuntimeException(final String msgKey,
                                          final Object[] msgSubstitutions,
                                          final Throwable exceptionCause,
                                          final String bundleBaseName,
                                          final ClassLoader bundleClassLoader)
    {
        super(msgKey, msgSubstitutions, exceptionCause, bundleBaseName, bundleClassLoader);
    }

    /**
     * Key with a bundle base name and class loader but no substitutions.
     */
    public VirtualServiceRuntimeException(final String msgKey,
                                          final String bundleBaseName,
                                          final ClassLoader bundleClassLoader)
    {
        super(msgKey, bundleBaseName, bundleClassLoader);
    }

    /**
     * The two three-argument forms differ only in whether the thrower or the cause comes second;
     * each reaches the superclass in the order given.
     */
    public VirtualServiceRuntimeException(final String msgKey,
                                          final Throwable exceptionCause,
                                          final Object exceptionThrower)
    {
        super(msgKey, exceptionCause, exceptionThrower);
    }

    /**
     * Key and cause only, with no thrower, substitutions or bundle.
     */
    public VirtualServiceRuntimeException(final String msgKey,
                                          final Throwable exceptionCause)
    {
        super(msgKey, exceptionCause);
    }

}
