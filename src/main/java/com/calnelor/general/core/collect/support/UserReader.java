package com.calnelor.general.core.collect.support;

import com.calnelor.general.core.collect.BusinessCollectEvent;

import java.util.Map;

/**
 * 神策打点用户读取接口
 */
public interface UserReader {

    /**
     * 读取打点用户
     * @param event 请求事件
     * @return 用户信息
     */
    Map<String, Object> get(BusinessCollectEvent event);
}
