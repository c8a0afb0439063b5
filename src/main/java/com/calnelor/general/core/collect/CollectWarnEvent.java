package com.calnelor.general.core.collect;

import com.calnelor.general.core.util.JobMessage;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Policy alarm of one event; its fields fill the notice template of its sign.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CollectWarnEvent extends JobMessage {

    private String eventName;

    private String event;

    private Integer max;

    private Long countDoing;

    private String msg;

    /**
     * One alarm per event and sign is kept in a batch.
     */
    @Override
    public String getKey() {
        // Plain concatenation. A null event or sign shows up as "null" inside the key.
        return event + getSign();
    }
}
