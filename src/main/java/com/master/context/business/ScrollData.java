/*
 * Plain holder of one scrolling item: title, value, detail URL and level.
 */
package com.master.context.business;

public class ScrollData {
  public String detailUrl;
  public String title;
  public String value;
  public int level;
}
