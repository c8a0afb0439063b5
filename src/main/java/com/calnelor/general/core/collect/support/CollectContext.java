/*
 * Builds a business-monitoring tracking event by chaining calls on one mutable object that extends
 * BaseEvent. Each method writes inherited fields through their setters or adds to inherited
 * collections, then returns the same instance so calls can be chained. addInvoice both keeps a
 * list of every invoice added and overwrites the single-invoice fields, so those fields always
 * describe the latest invoice.
 */
package com.calnelor.general.core.collect.support;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.general.core.collect.BaseEvent;
import com.calnelor.general.core.collect.enums.InvoiceNameEnum;
import com.calnelor.general.core.util.SignEnum;
import com.calnelor.general.utils.EnumUtil;
import com.calnelor.general.utils.enums.StatusEnum;

import io.vavr.Tuple;
import io.vavr.Tuple3;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * 神策业务监控埋点.
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CollectContext extends BaseEvent {

    /**
     * 发票信息集合[发票类型,发票代码,发票号码].
     */
    private List<Tuple3<String, String, String>> invoiceTuples = Lists.newArrayList();

    /**
     * 时间属性.
     */
    private Map<String, Date> dateProperties = Maps.newHashMap();

    /**
     * Sets the sign and the warning text in one step, overwriting any earlier values.
     */
    public CollectContext pushWarn(SignEnum sign, String warnMsg) {
        setSign(sign);
        setWarnMsg(warnMsg);
        return this;
    }

    public CollectContext ext(String ext1, String ext2, String ext3) {
        setExt1(ext1);
        setExt2(ext2);
        setExt3(ext3);
        return this;
    }

    /**
     * Merges into the existing map rather than replacing it; a key already present takes the new
     * date, and a null argument makes putAll throw NullPointerException.
     */
    public CollectContext dateProperties(Map<String, Date> properties) {
        dateProperties.putAll(properties);
        return this;
    }

    public CollectContext tenantId(String tenantId) {
        setTenantId(tenantId);
        return this;
    }

    public CollectContext tenantCode(String tenantCode) {
        setTenantCode(tenantCode);
        return this;
    }

    public CollectContext tenantName(String tenantName) {
        setTenantName(tenantName);
        return this;
    }

    public CollectContext userUniqId(String userUniqId) {
        setUserUniqId(userUniqId);
        return this;
    }

    public CollectContext userName(String userName) {
        setUserName(userName);
        return this;
    }

    public CollectContext userCode(String userCode) {
        setUserCode(userCode);
        return this;
    }

    /**
     * 添加错误信息.
     * @param error
     * @return
     */
    public CollectContext addErrors(String error) {
        // Appends without checking for duplicates, so repeated calls record the same message
        // again.
        getErrors().add(error);
        return this;
    }

    /**
     * 添加远程错误信息.
     * @param error
     * @return
     */
    public CollectContext addRemoteErrors(String error) {
        getRemoteErrors().add(error);
        return this;
    }


    /**
     * 添加发票信息.
     * @param invoiceType
     * @param invoiceCode
     * @param invoiceNo
     * @return
     */
    public CollectContext addInvoice(String invoiceType, String invoiceCode, String invoiceNo) {
        // Only the tuple gets nulls turned into empty strings by defaultString; the scalar setters
        // below receive the raw arguments, so a null type gives the tuple ("", code, no) but
        // leaves invoiceType null.
        invoiceTuples.add(Tuple.of(StringUtils.defaultString(invoiceType), StringUtils.defaultString(invoiceCode), StringUtils.defaultString(invoiceNo)));
        setInvoiceType(invoiceType);
        setInvoiceCode(invoiceCode);
        setInvoiceNo(invoiceNo);
        // Plain concatenation: code "A1" and number "007" give "A1007", while a null code gives
        // "null007".
        setInvoiceUniqId(invoiceCode + invoiceNo);
        getInvoices().add(invoiceType);
        // When no enum constant matches, fromValue returns null here, and the name fields keep
        // whatever an earlier invoice set.
        var invoiceName = EnumUtil.fromValue(InvoiceNameEnum.class, invoiceType);
        if (null != invoiceName) {
            setInvoiceTypeName(invoiceName.getName());
            getInvoiceNames().add(invoiceName.getName());
        }
        return this;
    }

    /**
     * 添加条件搜索字段.
     * @param field
     * @return
     */
    public CollectContext addCondFields(String field) {
        getCondFields().add(field);
        return this;
    }

    /**
     * 添加条件搜索字段名称.
     * @param fieldName
     * @return
     */
    public CollectContext addCondFieldNames(String fieldName) {
        getCondFieldNames().add(fieldName);
        return this;
    }

    public CollectContext channel(String channel) {
        setChannel(channel);
        return this;
    }

    public CollectContext checkType(String checkType) {
        setCheckType(checkType);
        return this;
    }

    public CollectContext status(StatusEnum status) {
        // Stores the enum's value as text; a null status throws NullPointerException.
        setStatus(status.getValue().toString());
        return this;
    }

    public CollectContext status(String status) {
        setStatus(status);
        return this;
    }

    /**
     * Only fills an unset status, so a status set by an earlier call wins over this default:
     * status("2") followed by statusIfNull("1") leaves "2".
     */
    public CollectContext statusIfNull(String status) {
        if (null == getStatus()) {
            setStatus(status);
        }
        return this;
    }

    public CollectContext taskId(String taskId) {
        setTaskId(taskId);
        return this;
    }

    public CollectContext msgId(String msgId) {
        setMsgId(msgId);
        return this;
    }

    public CollectContext callbackType(String callbackType) {
        setCallbackType(callbackType);
        return this;
    }
}
