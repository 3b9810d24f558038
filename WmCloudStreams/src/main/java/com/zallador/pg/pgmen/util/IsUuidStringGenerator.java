/*
 * Returns the platform's generate2 UUID text unchanged, with no reformatting.
 */
package com.zallador.pg.pgmen.util;

import com.wm.util.text.UUID;

public class IsUuidStringGenerator implements IUuidStringGenerator {
    @Override
    public String generate() {
        return UUID.generate2();
    }
}
