/*
 * Three OCR task steps, each annotated with @Collect so that an OCR analytics event is recorded
 * around the call. Each method fills that event through CollectHolder.get(). finish marks its
 * event as the RESPONSE step, while start and fail leave the step at its default. Only start also
 * writes a log record.
 */
package com.calnelor.example;

import com.calnelor.general.core.collect.annotation.Collect;
import com.calnelor.general.core.collect.enums.EventSimpleName;
import com.calnelor.general.core.collect.enums.Step;
import com.calnelor.general.core.collect.support.CollectHolder;
import com.calnelor.general.core.util.SignEnum;
import com.calnelor.general.core.web.LogRecordHolder;
import com.calnelor.general.core.web.annotation.LogRecord;
import com.calnelor.general.utils.enums.StatusEnum;

import org.springframework.stereotype.Service;

/**
 * OCR tasks: each start and end is one analytics event, their count in progress is watched.
 */
@Service
public class OcrService {

    @Collect(eventName = EventSimpleName.OCR)
    @LogRecord(title = "start OCR task #{#taskId}", genTrace = true, debug = false)
    public String start(String taskId, String warn) {
        // Exposes taskId as a log record variable next to the method arguments.
        LogRecordHolder.putVariable("taskId", taskId);
        // The setters chain on the current event. The invoice added here is a fixed sample with a
        // fixed type, code and number.
        CollectHolder.get().taskId(taskId).status(StatusEnum.SUCCESS).addInvoice("s", "044001", "12345678");
        // A warning is pushed, under sign DEF, only when the caller supplied one.
        if (null != warn) {
            CollectHolder.get().pushWarn(SignEnum.DEF, warn);
        }
        return "started " + taskId;
    }

    @Collect(eventName = EventSimpleName.OCR, step = Step.RESPONSE)
    public String finish(String taskId) {
        CollectHolder.get().taskId(taskId).status(StatusEnum.SUCCESS);
        return "finished " + taskId;
    }

    @Collect(eventName = EventSimpleName.OCR)
    public String fail(String taskId) {
        // Only the task id is set before the exception. This event gets no status, unlike the
        // other two steps.
        CollectHolder.get().taskId(taskId);
        throw new IllegalStateException("OCR engine unavailable");
    }
}
