/*
 * Singleton that edits, through RedisCache, the Redis list of job numbers waiting for dispatch.
 */
package ysq.rpac.rpamc.common.message;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;

/**
 * 待分发任务队列（Redis 列表 JOB_QUEUE）
 */
public class JobQueueProducer {
    private static final JobQueueProducer INSTANCE = new JobQueueProducer();

    private JobQueueProducer() {
    }

    public static JobQueueProducer getInstance() {
        return INSTANCE;
    }

    /**
     * 从队列中移除该任务编号
     */
    public void removeJob(String jobNo) {
        // Removes every copy of the job number, since listRemove passes a count of zero.
        RedisCache.getInstance().listRemove(RedisKeyItemsEnums.JOB_QUEUE.getKey(), jobNo);
    }
}
