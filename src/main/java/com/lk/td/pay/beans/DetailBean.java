/*
 * Holds one detail row's title, subtitle, amount, status and remark as strings. The amount stays
 * text, so sums or comparisons need parsing by the caller, and no field has a default or check.
 */
package com.lk.td.pay.beans;

public class DetailBean {

    private String title;
    private String subtitle;
    private String amount;
    private String status;
    private String remark;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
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
