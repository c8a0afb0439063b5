/*
 * Holds one collected business event (app, tenant, user, step, timing, invoices, errors and sign)
 * as a Lombok data object built through its builder, with addError appending messages to a list it
 * creates lazily.
 */
package com.calnelor.general.core.collect;

import com.google.common.collect.Lists;
import com.calnelor.general.core.common.copier.annotation.CopyAlias;
import com.calnelor.general.core.util.SignEnum;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Data
@Builder
@EqualsAndHashCode
@ToString
public class BusinessCollectEvent {

    private String appName;

    private String appId;

    private String taxNo;

    private Integer step;

    private String stepName;

    /**
     * A primitive double, so an unset value reads as 0.0 rather than null, unlike the boxed
     * numeric fields.
     */
    private double value;

    private String clientOriginal;

    private Long cost;

    /**
     * Carries the alias "$time" for the project's copier.
     */
    @CopyAlias("$time")
    private Date time;

    private Date retTime;

    private String channel;

    private String checkType;

    private String status;

    /**
     * Stays null until set through the builder or setter, or until addError first runs.
     */
    private List<String> errors;

    private List<String> remoteErrors;

    private String taskId;

    private String msgId;

    private List<String> invoices;

    private List<String> invoiceNames;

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

    /**
     * Creates the list on first use, so callers need no setup; duplicates and nulls are appended
     * as given.
     */
    public void addError(String error) {
        if (null == errors) {
            errors = Lists.newArrayList();
        }
        errors.add(error);
    }
}
