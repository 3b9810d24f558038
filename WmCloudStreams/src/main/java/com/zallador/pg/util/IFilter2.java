/*
 * Contract for one method that turns a string into a filtered string.
 */
package com.zallador.pg.util;

public interface IFilter2 {

    public String doFilter(String str);
}
