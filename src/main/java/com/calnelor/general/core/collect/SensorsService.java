package com.calnelor.general.core.collect;

import com.calnelor.general.core.extention.SPI;

/**
 * <p> Sensors 相关操作封装 </p>
 *
 */
@SPI("sensors")
public interface SensorsService {

    /**
     * <p>记录神策数据</p>
     *
     * @param event 事件
     */
    void record(CollectEvent event);

}
