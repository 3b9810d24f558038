/*
 * Pairs a password with its encryption code. toString prints both as "[pw,code]", including the
 * password itself.
 */
package com.zallador.pg.security;

class PasswordAndCode {

    String pw;
    String code;

    PasswordAndCode(String inPw, String inCode) {
        pw = inPw;
        code = inCode;
    }

    @Override
    public String toString() {
        StringBuilder retVal = new StringBuilder().append("[").append(pw).append(",").append(code).append("]");
        return retVal.toString();
    }

}
