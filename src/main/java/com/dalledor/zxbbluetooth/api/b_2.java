package com.dalledor.zxbbluetooth.api;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙刷卡器回调, 由 {@link c} 在主线程调用. 刷卡界面实现的全部方法; 读卡器用到的如下:
 * <ul>
 * <li>b(device, state): 连接状态, 0 未连接, 1 连接中, 2 已连接</li>
 * <li>c(code): 错误, 蓝牙层 -2 Socket 创建失败, -3 连接失败, -4 未连接, -5 正在等待上一次的响应; 读卡器状态码</li>
 * <li>a(device, rssi): 搜索到设备; a(device, state): 绑定状态</li>
 * <li>b(result): 开卡结果, 00 已刷磁条卡 (再读磁道), 05 已插IC卡 (再开始IC交易), 01 不支持IC卡, 02 刷卡失败,
 * 03 超时, 04 银行卡验证失败</li>
 * <li>a(卡号, 有效期 YYMM, 二磁道, 三磁道, IC数据, 密钥索引): 磁条卡数据</li>
 * <li>a(随机数, 设备序列号, 有效期 YYMM, 卡号, 卡序列号, 55域, 二磁道等效数据, 服务代码): IC卡数据</li>
 * </ul>
 */
public interface b_2 {

    void a();

    void b();

    void c();

    void d();

    void e();

    void f();

    void g();

    void h();

    void i();

    void a(int code);

    void b(int code);

    void c(int code);

    void a(String message);

    void b(String result);

    void a(String first, String second);

    void b(String first, String second);

    void c(String first, String second);

    void a(boolean result, String message);

    void a(BluetoothDevice device, short rssi);

    void a(BluetoothDevice device, int state);

    void b(BluetoothDevice device, int state);

    void a(String cardNumber, String validDate, String holder, int cardType);

    void a(String cardNumber, String expiry, String track2, String track3, String icData, String keyIndex);

    void a(String random, String serialNumber, String expiry, String cardNumber, String cardSequence, String icData,
           String track2, String serviceCode);
}
