/*
 * Filters and paging for the queue item list. All four fields are wrappers and may be null;
 * listQueueItem reads a null or below-one page as 1 and size as 15, and a blank name or status as
 * no filter.
 */
package ysq.rpac.rpamc.common.model.queueItems;

/**
 * 数据项查询：队列名、状态（可为空），页码从 1 开始，每页条数
 */
public class QueueItemQueryVO {
    private String queueName;
    private String status;
    private Integer page;
    private Integer size;

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
