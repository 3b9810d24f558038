package com.zallador.cloudstreams.client.common.ext;

import java.io.Serializable;

/**
 * An object held in a parameter field that reports a simpler value as the parameter's value, for
 * example a business object reporting its name.
 */
public interface Parameterizable {
	Serializable getParameterValue();
}
