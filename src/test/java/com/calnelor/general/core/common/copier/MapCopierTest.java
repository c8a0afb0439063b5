package com.calnelor.general.core.common.copier;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.base.CaseFormat;
import com.calnelor.general.core.collect.BusinessCollectEvent;
import com.calnelor.general.core.common.copier.annotation.CopyAlias;
import com.calnelor.general.core.common.copier.annotation.PreAppCode;
import com.calnelor.general.core.common.copier.annotation.PreProductCode;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.junit.jupiter.api.Test;

class MapCopierTest {

    private final MapCopier copier = new MapCopier();

    @Data
    public static class Invoice {

        private Long amount;

        private int pages;

        private Date issued;

        private BigDecimal tax;

        @PreProductCode
        private String code;

        @CopyAlias("no")
        @PreAppCode
        private String number;
    }

    @Test
    void beanToMapUsesAliasesAndCaseFormats() {
        Date time = new Date(1000L);
        BusinessCollectEvent event = BusinessCollectEvent.builder().taskId("t1").time(time).build();

        assertThat(copier.beanToMap(event)).containsEntry("$time", time).containsEntry("taskId", "t1")
                .doesNotContainKeys("time", "class");
        assertThat(copier.beanToMap(event, (key, value) -> "taskId".equals(key) ? "x" + value : value))
                .containsEntry("task_id", "xt1").containsEntry("$time", time);
    }

    @Test
    void prefixesComeFromTheCommonProperties() {
        Invoice invoice = new Invoice();
        invoice.setCode("044001");
        invoice.setNumber("12345678");

        Map<String, Object> map = copier.beanToMap(invoice);

        assertThat(map).containsEntry("xforce_code", "044001").containsEntry("gen_no", "12345678");
        assertThat(copier.mapToBean(map, CaseFormat.LOWER_CAMEL, true, Invoice.class)).isEqualTo(invoice);
    }

    @Test
    void mapToBeanConvertsTypesOnlyWhenAskedTo() {
        Map<String, Object> map = new HashMap<>(Map.of("amount", "12", "pages", "3", "issued", 1000L, "tax", "1.5",
                "xforce_code", "c"));

        Invoice converted = copier.mapToBeanIgnoreMatch(map, CaseFormat.LOWER_CAMEL.converterTo(CaseFormat.LOWER_UNDERSCORE),
                Invoice.class);
        assertThat(converted.getAmount()).isEqualTo(12L);
        assertThat(converted.getPages()).isEqualTo(3);
        assertThat(converted.getIssued()).isEqualTo(new Date(1000L));
        assertThat(converted.getTax()).isEqualByComparingTo("1.5");
        assertThat(converted.getCode()).isEqualTo("c");

        Invoice strict = copier.mapToBean(map, Invoice.class);
        assertThat(strict.getAmount()).isNull();
        assertThat(strict.getCode()).isEqualTo("c");
    }
}
