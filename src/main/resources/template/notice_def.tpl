事件[${eventName}(${event})]预警: ${msg}
