/*
 * Request body for adding a queue item; addQueueItem rejects it when the queue name or the content
 * is blank.
 */
package ysq.rpac.rpamc.common.model.queueItems;

/**
 * 新增数据项
 */
public class AddQueueItemVO {
    private String queueName;
    private String content;

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
