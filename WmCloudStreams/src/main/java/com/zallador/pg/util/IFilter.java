/*
 * Contract for supplying an array of filter strings.
 */
package com.zallador.pg.util;

public interface IFilter {

    public String[] filterStrings();
}
