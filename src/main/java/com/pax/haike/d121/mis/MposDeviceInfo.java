/*
 * Carries the device's identity as five text fields (vendor, model, application version,
 * production serial and customer serial), filled through setters and read back through getters.
 */
package com.pax.haike.d121.mis;

public class MposDeviceInfo {

    /**
     * Every field stays null until its setter runs, and setters accept any string, including null
     * or empty, without checks.
     */
    private String vendor; // 厂商
    private String model; // 型号
    private String appVersion; // 应用版本
    /**
     * The production serial and the customer serial are held apart; nothing here links or compares
     * them.
     */
    private String productSN; // 设备生产序列号
    private String customerSN; // 客户序列号

    public String getAppVersion() {
        return appVersion;
    }

    public String getCustomerSN() {
        return customerSN;
    }

    public String getModel() {
        return model;
    }

    public String getProductSN() {
        return productSN;
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * 
     * @param appVersion
     *            应用版本
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * 
     * @param customerSN
     *            客户序列号
     */
    public void setCustomerSN(String customerSN) {
        this.customerSN = customerSN;
    }

    /**
     * 
     * @param model
     *            型号
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * 
     * @param productSN
     *            设备生产序列号
     */
    public void setProductSN(String productSN) {
        this.productSN = productSN;
    }

    /**
     * 
     * @param vendor
     *            厂商
     */
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

}
