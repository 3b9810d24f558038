/*
 * Supplies the single filter string "password" through IFilter.
 */
package com.zallador.pg.util;

public class PasswordFilter implements IFilter {

    @Override
    public String[] filterStrings() {
        return new String[] { "password" };
    }
}
