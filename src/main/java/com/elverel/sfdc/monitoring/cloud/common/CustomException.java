/*
 * Unchecked exception that carries an integer code alongside the usual message and cause.
 * Constructors without an explicit code set it to -1.
 */
package com.elverel.sfdc.monitoring.cloud.common;

public class CustomException extends RuntimeException {

  private static final long serialVersionUID = 1L;
  private final Integer exceptionCode;

  /**
   * Leaves both the message and the cause null.
   */
  public CustomException(Integer exceptionCode) {
    this.exceptionCode = exceptionCode;
  }

  public CustomException(Integer exceptionCode, String message, Throwable cause) {
    super(message, cause);
    this.exceptionCode = exceptionCode;
  }

  public CustomException(String message) {
    super(message);
    this.exceptionCode = -1;
  }

  public CustomException(Throwable cause) {
    super(cause);
    this.exceptionCode = -1;
  }

  public Integer getExceptionCode() {
    return exceptionCode;
  }

}
