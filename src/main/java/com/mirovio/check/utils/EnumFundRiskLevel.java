/*
 * Pairs each marking mode with a display name and a two-digit code, and offers static lookups in
 * both directions.
 */
package com.mirovio.check.utils;

/**
 * 阅卷模式
 *
 */
public enum EnumFundRiskLevel {
    NORMAL("常规打分", "01"),
    STEP("步骤打分", "02");

    private String name;
    private String index;

    EnumFundRiskLevel(String name, String index) {
        this.name = name;
        this.index = index;
    }

    /**
     * A linear scan over the constants. An unknown or null code returns "": for example,
     * getName("02") returns STEP's name, and getName("03") returns "".
     */
    public static String getName(String index) {
        for (EnumFundRiskLevel enumFundRiskLevel : values()) {
            if (enumFundRiskLevel.getIndex().equals(index)) {
                return enumFundRiskLevel.name;
            }
        }
        return "";
    }

    public static String getIndex(String name) {
        for (EnumFundRiskLevel enumFundRiskLevel : values()) {
            if (enumFundRiskLevel.getName().equals(name)) {
                return enumFundRiskLevel.index;
            }
        }
        return "";
    }

    public String getName() {
        return name;
    }

    /**
     * The setters change the shared enum constant itself, so they alter the lookups for every
     * caller.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

}
