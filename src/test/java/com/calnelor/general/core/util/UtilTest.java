/*
 * Checks two utilities. ElasticJobService, once execute has a consumer, hands it batches of
 * offered messages in which a key keeps only its newest message and a forced message also stays.
 * PropertyUtil loads classpath properties files, and answers a missing one with empty properties
 * or an exception, depending on the call used.
 */
package com.calnelor.general.core.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UtilTest {

    private static JobMessage message(String key, boolean force) {
        JobMessage message = new JobMessage();
        message.setKey(key);
        message.setForce(force);
        return message;
    }

    @Test
    void aBatchCarriesTheNewestMessageOfAKeyAndEveryForcedOne() throws Exception {
        ElasticJobService job = new ElasticJobService("test");
        // Both messages share key a and are unforced, so the batch is expected to keep only
        // newest, the later offer.
        JobMessage first = message("a", false);
        JobMessage newest = message("a", false);
        JobMessage forced = message("b", true);
        job.offer(first);
        job.offer(newest);
        job.offer(forced);

        BlockingQueue<List<JobMessage>> batches = new LinkedBlockingQueue<>();
        job.execute(messages -> {
            // Empty batches are dropped so that each poll below waits for one that carries
            // messages.
            if (!messages.isEmpty()) {
                batches.add(messages);
            }
        });

        // poll gives null after 40 seconds with no batch, and containsExactly then fails.
        assertThat(batches.poll(40, TimeUnit.SECONDS)).containsExactly(newest, forced);
        // a key offered again after its batch goes out in the next one
        JobMessage again = message("a", false);
        job.offer(again);
        assertThat(batches.poll(40, TimeUnit.SECONDS)).containsExactly(again);
        job.onApplicationEvent(null);
    }

    @Test
    void propertiesFilesMissingAreRefusedOrEmpty() {
        // Passing true turns a missing file into empty properties, while the one-argument form
        // below throws for the same path.
        assertThat(PropertyUtil.loadProperties("/missing.properties", true)).isEmpty();
        assertThat(PropertyUtil.loadAllProperties("missing.properties")).isEmpty();
        assertThat(PropertyUtil.loadProperties("/META-INF/app.properties")).containsEntry("app.id", "general-tool");
        assertThatThrownBy(() -> PropertyUtil.loadProperties("/missing.properties"))
                .isInstanceOf(RuntimeException.class);
    }
}
