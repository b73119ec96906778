/*
 * Plain holder for an error code, its message and a success flag.
 */
package com.mf.mpos.pub.result;

public class CommError
{
  public int code;          // 错误代码
  public String message;    // 错误信息
  public boolean success;   // 是否成功
}
