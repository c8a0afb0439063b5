事件[${eventName}(${event})]处理中任务数${countDoing}已达上限${max}
