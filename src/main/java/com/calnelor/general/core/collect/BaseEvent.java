/*
 * A mutable bean: Lombok generates getters, setters, equals and toString. Every list field starts
 * as an empty list rather than null, so callers can add to it without a null check. All tenant and
 * user fields are held as strings.
 */
package com.calnelor.general.core.collect;

import com.google.common.collect.Lists;
import com.calnelor.general.core.util.SignEnum;

import java.util.List;

import lombok.Data;

/**
 * Business fields of a collected event that the business code fills through CollectHolder.
 */
@Data
public class BaseEvent {

    private String channel;

    private String checkType;

    private String status;

    /**
     * errors is a list separate from remoteErrors, so both kinds can be recorded on one event.
     */
    private List<String> errors = Lists.newArrayList();

    private List<String> remoteErrors = Lists.newArrayList();

    private String taskId;

    private String msgId;

    private String invoiceType;

    private String invoiceTypeName;

    private String invoiceCode;

    private String invoiceNo;

    private String invoiceUniqId;

    private List<String> invoices = Lists.newArrayList();

    private List<String> invoiceNames = Lists.newArrayList();

    private List<String> condFields = Lists.newArrayList();

    private List<String> condFieldNames = Lists.newArrayList();

    private String callbackType;

    private Integer collectionSize;

    private Integer detailSize;

    private String tenantId;

    private String tenantCode;

    private String tenantName;

    private String userUniqId;

    private String userName;

    private String userCode;

    private String ext1;

    private String ext2;

    private String ext3;

    private SignEnum sign;

    private String warnMsg;
}
