package com.dallator.pdfreactor.support;

/**
 * Event passed to a {@link ReportListener}.
 */
public class ReportEvent {

  private int start;

  private int end;

  private String message = null;

  private String detail = null;

  private boolean critical = false;

  /**
   * start and end are stored as given, with no check on their order or range.
   */
  public ReportEvent(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public ReportEvent(int start, int end, String message) {
    this.start = start;
    this.end = end;
    this.message = message;
  }

  public ReportEvent(int start, int end, String message, String detail) {
    this.start = start;
    this.end = end;
    this.message = message;
    this.detail = detail;
  }

  /**
   * critical defaults to false in every other constructor, and message and detail default to null.
   */
  public ReportEvent(int start, int end, String message, String detail, boolean critical) {
    this.start = start;
    this.end = end;
    this.message = message;
    this.detail = detail;
    this.critical = critical;
  }

  /**
   * Returns the start of this report event.
   *
   * @return Start of the event.
   */
  public int getStart() {
    return start;
  }

  /**
   * Returns the end of this report event.
   *
   * @return End of the event.
   */
  public int getEnd() {
    return end;
  }

  /**
   * Returns the message of this report event.
   *
   * @return Message of the event.
   */
  public String getMessage() {
    return message;
  }

  /**
   * Returns the detail information of this report event.
   *
   * @return Detail of the event.
   */
  public String getDetail() {
    return detail;
  }

  /**
   * Flag whether this event is critical.
   * @return True, if the event is critical - otherwise false.
   */
  public boolean isCritical() {
    return critical;
  }


}
