/*
 * Invoice types, each pairing a short code returned by getValue with a Chinese display name
 * returned by getName.
 */
package com.calnelor.general.core.collect.enums;

import com.calnelor.general.utils.EnumValue;

/**
 * <p> 发票名称枚举 </p>
 *
 */
public enum InvoiceNameEnum implements EnumValue<String> {

    /**
     * 特殊发票
     */
    SPECIAL_ELECTRONIC("se", "增值税电子专用发票"),
    SPECIAL("s", "增值税专用发票"),

    /**
     * 通用发票
     */
    NORMAL("c", "增值税普通发票"),
    ELECTRONIC("ce", "增值税电子普通发票"),
    NORMAL_ROLL("ju", "增值税普通发票(卷票)"),
    TRAFFIC("ct", "增值税电子普通发票(通行费)"),
    VEHICLE("v", "机动车统一销售发票"),
    /**
     * Has the same code 'ce' as ELECTRONIC; only the constant and the display name tell them
     * apart.
     */
    BLOCK_CHAIN_INVOICE("ce","区块链发票"),

    /**
     * 其他发票
     */
    TRANSPORT("y", "运输业增值税专用发票"),
    COMMON_ELECTRONIC("cd", "通用(电子)发票"),

    SECOND_HAND_CAR("vs", "二手车销售统一发票"),

    ELECTRONIC_INVOICE_QC("qc", "电子发票（普通发票）"),
    ELECTRONIC_INVOICE_QS("qs", "电子发票（增值税专用发票）");

    private final String value;
    private final String name;

    InvoiceNameEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Returns the display name, not the constant identifier that Enum.name() gives.
     */
    public String getName() {
        return name;
    }

}
