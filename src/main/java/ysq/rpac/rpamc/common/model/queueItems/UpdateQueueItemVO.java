/*
 * Request body for updateQueueItem: the item id, a new status that must be one of the
 * ItemQueueStatusEnums codes, and a remark that replaces the old one even when null.
 */
package ysq.rpac.rpamc.common.model.queueItems;

/**
 * 更新数据项状态与备注
 */
public class UpdateQueueItemVO {
    private Long id;
    private String status;
    private String remark;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
