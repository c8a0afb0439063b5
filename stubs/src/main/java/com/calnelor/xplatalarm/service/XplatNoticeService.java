package com.calnelor.xplatalarm.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's alarm platform client (not served by any registry): it logs each notice
 * instead of sending it to the platform.
 */
public class XplatNoticeService {

    private static final Logger log = LoggerFactory.getLogger(XplatNoticeService.class);

    public void createNotice(String title, String content) {
        log.warn("notice [{}] {}", title, content);
    }
}
