/*
 * Holds one configured node row, with its virtual and deleted flags as boxed integers.
 */
package com.calvatro.util.flow.core.model;

/**
 * A configured node; a virtual node needs no IFlowable bean.
 */
public class FlowNodeConfig {

    private String node;
    private Integer isVirtual;
    private Integer isDeleted;

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public Integer getIsVirtual() {
        return isVirtual;
    }

    public void setIsVirtual(Integer isVirtual) {
        this.isVirtual = isVirtual;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Only the value 1 counts: null, 0 or any other number gives false, so an unset flag means a
     * non-virtual node.
     */
    public boolean isVirtual() {
        return Integer.valueOf(1).equals(isVirtual);
    }
}
