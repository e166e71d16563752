/*
 * One report entry; its text form is only its title.
 */
package com.master.context.business;

public class ReportList {
  public String detailUrl;
  public String title;
  public int level;

  @Override
  public String toString() {
    return title;
  }
}
