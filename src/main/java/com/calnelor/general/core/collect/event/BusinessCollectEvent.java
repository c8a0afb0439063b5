/*
 * Holds the business details of one collection event, created with Lombok's builder and flattened
 * into a property map by CollectEvent's builder. The app name and app id fall back to AppInfoEnum
 * values when first read and are then kept in the fields.
 */
package com.calnelor.general.core.collect.event;

import com.calnelor.general.core.common.copier.annotation.CopyAlias;
import com.calnelor.general.core.constants.AppInfoEnum;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import java.util.Date;
import java.util.List;
import java.util.Objects;

@Data
@Builder
@ToString
public class BusinessCollectEvent {
    private String appName;
    private String appId;

    private String taxNo;

    private Integer step;

    private double value;

    private String stepName;

    private String clientOriginal;

    private String channel;

    private String status;

    private List<String> errors;

    private List<String> remoteErrors;

    private String taskId;

    private List<String> invoices;

    private String callbackType;

    private Long cost;

    /**
     * CopyAlias gives this field the alias "$time" for copying, in place of its field name.
     */
    @CopyAlias("$time")
    private Date time;

    private Date retTime;

    private Integer collectionSize;

    private Integer detailSize;

    private String msgId;

    public String getAppName() {
        // A null field is filled from AppInfoEnum and stored, so later reads skip the lookup; a
        // value set through the builder is returned unchanged.
        if (Objects.isNull(appName)) {
            this.appName = AppInfoEnum.appName();
        }
        return appName;
    }

    public String getAppId() {
        if (Objects.isNull(appId)) {
            this.appId = AppInfoEnum.appId();
        }
        return appId;
    }
}
