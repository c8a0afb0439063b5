/*
 * Maps HTTP calls onto the three OCR task steps of OcrService and passes the path's task id
 * through unchanged. It also reports whether a feature switch is open for a tenant.
 */
package com.calnelor.example;

import com.calnelor.general.core.switchs.SwitchService;
import com.calnelor.general.core.switchs.SwitchTypeEnum;
import com.calnelor.general.utils.EnumUtil;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OcrController {

    private final OcrService ocrService;

    private final SwitchService switchService;

    public OcrController(OcrService ocrService, SwitchService switchService) {
        this.ocrService = ocrService;
        this.switchService = switchService;
    }

    /**
     * warn is optional. When it is left out, start receives null and records no warning.
     */
    @PostMapping("/api/ocr/{taskId}")
    public String start(@PathVariable String taskId, @RequestParam(required = false) String warn) {
        return ocrService.start(taskId, warn);
    }

    @PostMapping("/api/ocr/{taskId}/result")
    public String finish(@PathVariable String taskId) {
        return ocrService.finish(taskId);
    }

    /**
     * OcrService.fail throws for every call, so the response depends on how that exception is
     * handled further up.
     */
    @PostMapping("/api/ocr/{taskId}/fail")
    public String fail(@PathVariable String taskId) {
        return ocrService.fail(taskId);
    }

    @GetMapping("/api/switch/{key}")
    public String switchOf(@PathVariable String key, @RequestParam(required = false) Long tenantId) {
        // The key is turned into a SwitchTypeEnum through EnumUtil.fromValue. tenantId may be
        // null. For example, key "x", open and tenant 5 gives "x open for tenant 5", and with no
        // tenant the text ends in "for tenant null".
        boolean open = switchService.open(EnumUtil.fromValue(SwitchTypeEnum.class, key), tenantId);
        return key + (open ? " open" : " closed") + " for tenant " + tenantId;
    }
}
