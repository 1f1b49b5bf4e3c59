/*
 * Standalone entry point that only prints one fixed line.
 */
package com.brivoto.dt.core.jdbc.sql;

public class BuildingSql {

  public static void main(String[] args) {
    System.out.println("printOut");
  }
}
