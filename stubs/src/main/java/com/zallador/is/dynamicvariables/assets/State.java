/* Stand-in for the host integration server's API: the state of a dynamic-variables asset. */
package com.zallador.is.dynamicvariables.assets;

public enum State { ENABLED, DISABLED, UNKNOWN }
