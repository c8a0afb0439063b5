/*
 * Contract for a job that queues offered messages and hands them in batches to the consumer given
 * to execute, as ElasticJobService does.
 */
package com.calnelor.general.core.util;

import com.calnelor.general.core.extention.SPI;

import java.util.List;
import java.util.function.Consumer;

@SPI(value = "elasticJob")
public interface ElasticJob<T extends JobMessage> {

  void execute(Consumer<List<JobMessage>> consumer);

  void offer(T message);

}
