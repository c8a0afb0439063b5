/*
 * Carries one analytics event, with its name, distinct id, login flag and property map, and
 * provides a fluent builder to assemble it. The builder gathers properties into one map from the
 * current user, from a business bean copied through a Spring-managed MapCopier, from whole maps or
 * from single keyed values, and a later put to the same key replaces the earlier value. build()
 * passes that map itself, not a copy, to the event, so builder calls made after build() also
 * change the built event.
 */
package com.calnelor.general.core.collect;

import com.google.common.base.CaseFormat;
import com.calnelor.general.core.collect.enums.EventSimpleName;
import com.calnelor.general.core.common.copier.MapCopier;
import com.calnelor.general.core.constants.ConfigConstants;
import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.general.utils.EnumValue;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CollectEvent {

    /**
     * Property keys that attachUser writes for the current user's tenant and user details.
     */
    public static final String TENANT_ID = "tenant_id";
    public static final String TENANT_CODE = "tenant_code";
    public static final String TENANT_NAME = "tenant_name";
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String USER_CODE = "user_code";

    private String eventName;
    private String distinctId;
    /**
     * Set to true by attachUser only when the current user has an id; otherwise it stays null
     * unless set explicitly.
     */
    private Boolean isLoginId;

    private Map<String, Object> propertyMap;

    @Override
    public String toString() {
        return "CollectEvent{" +
                "propertyMap=" + propertyMap +
                ", eventName='" + eventName + '\'' +
                ", distinctId='" + distinctId + '\'' +
                ", isLoginId='" + isLoginId + '\'' +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Created with the builder, so every built event has a non-null map even when no property
         * was added.
         */
        private final Map<String, Object> propertyMap = new HashMap<>();
        private String eventName;
        private String distinctId;
        private Boolean isLoginId;

        private Builder() {
        }

        public CollectEvent build() {
            return new CollectEvent(eventName, distinctId, isLoginId, propertyMap);
        }

        /**
         * With no current user nothing changes; a user whose id is null still adds the tenant and
         * user name/code properties, possibly with null values, but leaves distinctId and
         * isLoginId untouched.
         */
        public Builder attachUser() {
            IAuthorizedUser user = UserInfoHolder.get();
            Optional.ofNullable(user)
                    .ifPresent(u -> {
                        // 有用户登录
                        if (null != u.getId()) {
                            this.isLoginId(true)
                                    .distinctId(GeneralUtil.asString(u.getId()));
                        }
                        propertyMap.put(CollectEvent.TENANT_ID, u.getTenantId());
                        propertyMap.put(CollectEvent.TENANT_CODE, u.getTenantCode());
                        propertyMap.put(CollectEvent.TENANT_NAME, u.getTenantName());
                        propertyMap.put(CollectEvent.USER_NAME, u.getUserName());
                        propertyMap.put(CollectEvent.USER_CODE, u.getUserCode());
                    });
            return this;
        }

        public Builder eventName(String eventName) {
            this.eventName = eventName;
            return this;
        }


        /**
         * Uses the constant name, not the Chinese value: the product code from
         * common.product_code, passed with '_' through GeneralUtil.mergeIfNotExist, is followed by
         * 'unified1_' and the name, so OCR gives a name ending in 'unified1_OCR'.
         */
        public Builder eventName(EventSimpleName eventName) {

            this.eventName = GeneralUtil.mergeIfNotExist(ConfigConstants.COMMON_PROPERTIES.getProperty("common.product_code"), "_") + "unified1_" + eventName.name();

            return this;
        }


        public Builder distinctId(String distinctId) {
            this.distinctId = distinctId;
            return this;
        }

        public Builder isLoginId(Boolean loginId) {
            isLoginId = loginId;
            return this;
        }

        public Builder addProperties(BusinessCollectEvent event) {
            if (event != null) {
                // Looks the copier up from the Spring context on each call, so this needs a
                // started context.
                // An enum goes as its value: the SDK takes only basic types.
                propertyMap.putAll(SpringCtxUtil.getBean(MapCopier.class).beanToMap(event, CaseFormat.LOWER_CAMEL,
                        (k, v) -> v instanceof EnumValue ? ((EnumValue<?>) v).getValue() : v));
            }
            return this;
        }

        public Builder addProperties(Map<String, Object> properties) {
            if (properties != null) {
                propertyMap.putAll(properties);
            }
            return this;
        }

        /**
         * Raw-typed counterpart of addProperties for maps whose generic types are unknown; its
         * unchecked putAll lets keys or values of any type into the map.
         */
        public Builder addMapProperties(Map properties) {
            if (properties != null) {
                propertyMap.putAll(properties);
            }
            return this;
        }

        /**
         * Each typed overload delegates to addPropertyObject, so all of them share its null-key
         * rule.
         */
        public Builder addProperty(String key, String property) {
            addPropertyObject(key, property);

            return this;
        }

        public Builder addProperty(String key, boolean property) {
            addPropertyObject(key, property);
            return this;
        }

        public Builder addProperty(String key, Number property) {
            addPropertyObject(key, property);
            return this;
        }

        public Builder addProperty(String key, Date property) {
            addPropertyObject(key, property);
            return this;
        }

        public Builder addProperty(String key, List<String> property) {
            addPropertyObject(key, property);
            return this;
        }

        /**
         * A null key is skipped silently, while a null value is stored and replaces any earlier
         * value for that key.
         */
        private void addPropertyObject(String key, Object property) {
            if (key != null) {
                propertyMap.put(key, property);
            }
        }
    }

}
