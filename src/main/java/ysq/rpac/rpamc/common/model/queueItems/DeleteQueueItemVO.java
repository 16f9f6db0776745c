/*
 * Request body listing queue item ids; deleteQueueItem rejects a null or empty list.
 */
package ysq.rpac.rpamc.common.model.queueItems;

import java.util.List;

/**
 * 删除数据项
 */
public class DeleteQueueItemVO {
    private List<Long> ids;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
