package com.calnelor.general.core.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/**
 * 弹性任务
 */
public class ElasticJobService implements ElasticJob<JobMessage>, ApplicationListener<ContextClosedEvent> {

  private static final Logger log = LoggerFactory.getLogger(ElasticJobService.class);

  private final String jobName;

  private final Cache<String, JobMessage> cache;

  private final LinkedBlockingQueue<JobMessage> buffer;

  private final Lock lock = new ReentrantLock();

  private static final int MAX_LIMIT = 15;

  private static final int MIN_LIMIT = 1;

  private static final String CRON = "0/%s * * * * ?";

  /**
   * The seconds field only spans 0-59: a step of a minute or more is written in minutes.
   */
  private static final String CRON_MINUTES = "0 0/%s * * * ?";

  /**
   * Interval in seconds the current trigger was built with; starts at 3, not from the rule table.
   */
  private volatile int lastInterval = 3;

  /**
   * Speed ranges to cron second step, e.g. speed 5 falls in 3..6 giving every 15 seconds; idle
   * runs raise speed and slow polling.
   */
  private final static List<Tuple2<int[],Integer>> INTERVAL_RULE = Arrays.asList(
      Tuple.of(new int[]{MIN_LIMIT,2},5),
      Tuple.of(new int[]{3,6},15),
      Tuple.of(new int[]{7,10},30),
      Tuple.of(new int[]{11,13},60),
      Tuple.of(new int[]{14,MAX_LIMIT},120)
  );

  /**
   * Starts at 5, so the first trigger fires every 15 seconds although lastInterval says 3; the
   * first run therefore reschedules.
   */
  private final AtomicInteger speed = new AtomicInteger(5);

  private volatile ThreadPoolTaskScheduler scheduler;

  private ScheduledFuture future;

  public ElasticJobService(String jobName) {
    this.jobName = jobName;
    // Deduplicates the keys waiting in the buffer; a drained key leaves it, and an entry expires
    // 10 minutes after the last write; at most 500 keys are tracked.
    this.cache = CacheBuilder.newBuilder()
        .maximumSize(500)
        .expireAfterWrite(10, TimeUnit.MINUTES)
        .concurrencyLevel(10)
        .recordStats()
        .build();
    // Bounded at 200; offer() returns false when full and the message is dropped without notice.
    this.buffer = new LinkedBlockingQueue<>(200);
  }

  private void initScheduler() {
    // Checked outside the lock, and again inside it so that one scheduler is created.
    if (null != scheduler) {
      return;
    }
    lock.lock();
    try {
      if (null != scheduler) {
        return;
      }
      scheduler = new ThreadPoolTaskScheduler();
      scheduler.setPoolSize(1);
      scheduler.setThreadNamePrefix(this.jobName);
      scheduler.setWaitForTasksToCompleteOnShutdown(true);
      scheduler.initialize();
      log.debug("ElasticJob {} scheduler initialize",this.jobName);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void execute(Consumer<List<JobMessage>> consumer) {
    initScheduler();
    schedule(jobs -> {
      consumer.accept(jobs);
      return jobs.size();
    });
  }

  @Override
  public void offer(JobMessage msg) {
    // Forced messages skip deduplication and are not recorded in the cache.
    if (msg.isForce()) {
      buffer.offer(msg);
      log.debug("offer force msg key:[{}]",msg.getKey());
      return;
    }
    lock.lock();
    try {
      JobMessage value = cache.getIfPresent(msg.getKey());
      if (null == value) {
        // if cache not exist offerMessage in job buffer
        buffer.offer(msg);
        log.debug("offer msg key:[{}]",msg.getKey());
      } else {
        // A repeat key is not queued again; the newer message replaces the cached one so the drain
        // can swap it in.
        msg.setHasNew(true);
        log.debug("offer msg key:[{}] is exist",msg.getKey());
      }
      // Written for both new and repeat keys; the drain removes it.
      cache.put(msg.getKey(), msg);
    } finally {
      lock.unlock();
    }
  }

  private List<JobMessage> drainFromBuffer() {
    List<JobMessage> messages = new ArrayList<>();
    // Takes everything queued at this instant; later offers wait for the next run.
    buffer.drainTo(messages);

    if (CollectionUtils.isEmpty(messages)) {
      log.warn("ElasticJob {} buffer size is 0 speed {}", jobName, speed.get());
      return Collections.emptyList();
    }
    // has new message
    lock.lock();
    try {
      for (int i = 0; i < messages.size(); i++) {
        // Removed as it is drained, so a later offer of the key is queued again.
        JobMessage newMsg = cache.asMap().remove(messages.get(i).getKey());
        if (null != newMsg && newMsg.isHasNew()) {
          // Replaces a queued message with the latest one seen for its key, so a batch carries the
          // newest data.
          messages.set(i, newMsg);
        }
      }
    } finally {
      lock.unlock();
    }
    return messages;
  }

  private void schedule(Function<List<JobMessage>,Integer> function) {
    int intervalSecond = getIntervalFromRule();
    // start job
    future = scheduler.schedule(() ->{
          // The count is the batch size, so an empty batch slows the job and any work speeds it
          // up.
          int count = function.apply(drainFromBuffer());
          if (count == 0) {
            increment();
          } else {
            decrement();
          }
          int interval = getIntervalFromRule();
          if (lastInterval != interval) {
            // Cancels the trigger this task belongs to and registers a new one with the new step.
            boolean cancel = future.cancel(true);
            lastInterval = interval;
            //go to reSchedule
            schedule(function);
            log.debug("ElasticJob {} scheduler change cancel:[{}] speed:[{}]",jobName,cancel,speed.get());
          }
        },
        new CronTrigger(intervalSecond < 60 ? String.format(CRON, intervalSecond)
            : String.format(CRON_MINUTES, intervalSecond / 60))
    );
    log.debug("ElasticJob {} scheduler begin work speed:[{}]",jobName,speed.get());
  }

  private int getIntervalFromRule() {
    // Fallback if speed fell outside every range; the bounds in increment and decrement prevent
    // that.
    int intervalSecond = 3;
    for (Tuple2<int[], Integer> tuple2 : INTERVAL_RULE) {
      if (speed.get() >= tuple2._1[0] && speed.get() <= tuple2._1[1]) {
        intervalSecond = tuple2._2;
        break;
      }
    }
    return intervalSecond;
  }

  private void increment() {
    int value = speed.get();
    // Keeps speed within MIN_LIMIT..MAX_LIMIT so a rule always matches.
    if (value < MAX_LIMIT) {
      speed.incrementAndGet();
    }
  }

  private void decrement() {
    int value = speed.get();
    if (value > MIN_LIMIT) {
      speed.decrementAndGet();
    }
  }

  @Override
  public void onApplicationEvent(ContextClosedEvent closedEvent) {
    // Throws NullPointerException if execute() was never called on this instance. The scheduler
    // thread ends with the context; a later execute() builds a new one.
    future.cancel(true);
    scheduler.shutdown();
    scheduler = null;
  }
}
