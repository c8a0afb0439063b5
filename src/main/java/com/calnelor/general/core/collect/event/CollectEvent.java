/*
 * Assembles a tracking event made of a name, a distinct id, a login flag and a property map,
 * through a hand-written builder. Callers chain attachUser, eventName and the addProperties and
 * addProperty calls on a Builder, then call build. All properties gather in one HashMap, so a
 * later put for the same key replaces an earlier one and the call order decides which value wins.
 * build hands the builder's own map to the constructor, so entries added after build also show up
 * in the built event.
 */
package com.calnelor.general.core.collect.event;

import com.calnelor.general.core.collect.EventSimpleName;
import com.calnelor.general.core.constants.ConfigConstants;
import com.calnelor.general.core.copier.MapCopier;
import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CollectEvent {
    private String eventName;
    private String distinctId;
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

    /**
     * Each call starts a fresh builder with an empty property map.
     */
    public static Builder builder(){
        return new Builder();
    }

    public static class Builder {
        private Map<String, Object> propertyMap = new HashMap<>();
        private String eventName;
        private String distinctId;
        private Boolean isLoginId;

        private Builder(){

        }

        public CollectEvent build(){
            return new CollectEvent(eventName, distinctId, isLoginId, propertyMap);
        }

        /**
         * With no current user in UserInfoHolder, nothing is added. With a user whose id is
         * non-null, the event is flagged as a login id and the id becomes the distinct id. The
         * five tenant and user keys are put whenever a user is present, even if their values are
         * null, and they overwrite any earlier values under those keys.
         */
        public Builder attachUser(){
            IAuthorizedUser user = UserInfoHolder.get();
            Optional.ofNullable(user).ifPresent(u -> {
                if (null != u.getId()) {
                    isLoginId(true).distinctId(GeneralUtil.asString(u.getId()));
                }
                propertyMap.put("tenant_id", u.getTenantId());
                propertyMap.put("tenant_code", u.getTenantCode());
                propertyMap.put("tenant_name", u.getTenantName());
                propertyMap.put("user_name", u.getUserName());
                propertyMap.put("user_code", u.getUserCode());
            });
            return this;
        }

        public Builder eventName(String eventName){
            this.eventName = eventName;
            return this;
        }

        /**
         * The name is the common.product_code property passed through mergeIfNotExist with "_",
         * then "unified1_", then the enum constant's name. For a constant PAY this gives the
         * product part followed by "unified1_PAY".
         */
        public Builder eventName(EventSimpleName eventName){
            String productCode = GeneralUtil.mergeIfNotExist(ConfigConstants.COMMON_PROPERTIES.getProperty("common.product_code"), "_");
            this.eventName = productCode + "unified1_" + eventName.name();
            return this;
        }

        public Builder distinctId(String distinctId){
            this.distinctId = distinctId;
            return this;
        }

        public Builder isLoginId(Boolean loginId){
            this.isLoginId = loginId;
            return this;
        }

        public Builder addProperties(BusinessCollectEvent event){
            if (event != null) {
                // This fetches MapCopier from the Spring context, so it needs a running context.
                // Keys from the converted event replace any existing entries with the same key.
                propertyMap.putAll(SpringCtxUtil.getBean(MapCopier.class).beanToMap(event));
            }
            return this;
        }

        public Builder addProperties(Map<String, Object> properties){
            if (properties != null) {
                propertyMap.putAll(properties);
            }
            return this;
        }

        /**
         * The typed overloads all route through addPropertyObject, which limits values to strings,
         * booleans, numbers, dates and string lists.
         */
        public Builder addProperty(String key, String property){
            addPropertyObject(key, property);
            return this;
        }

        public Builder addProperty(String key, boolean property){
            addPropertyObject(key, property);
            return this;
        }

        public Builder addProperty(String key, Number property){
            addPropertyObject(key, property);
            return this;
        }

        public Builder addProperty(String key, Date property){
            addPropertyObject(key, property);
            return this;
        }

        public Builder addProperty(String key, List<String> property){
            addPropertyObject(key, property);
            return this;
        }

        private void addPropertyObject(String key, Object property){
            // A null key is silently dropped, while a null value is stored as the key's value.
            if (key != null) {
                propertyMap.put(key, property);
            }
        }
    }

}
