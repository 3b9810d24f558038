package com.zallador.pg.security;

public interface ILicenseChecker {

    /**
     * Bean name for the license checker.
     */
    public static final String DEFAULT_NAME = "licenseChecker";

    /**
     * Checks whether the Policy Gateway is licensed
     * @return true if the license is valid; false otherwise
     */
    public boolean isLicensed();
}
