/*
 * Lists three group kinds, each holding a lowercase label set at construction and read back
 * through getGrpType.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.validation;

public enum GroupType {
    GENERAL("general"),
    AUTH("auth"),
    CUSTOM("custom");


    private String grpType;

    GroupType(String grpType) {
        setGrpType(grpType);
    }

    public String getGrpType() {
        return grpType;
    }

    public void setGrpType(String grpType) {
        this.grpType = grpType;
    }
}
