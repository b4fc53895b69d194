/*
 * Prints up to 200 bytes read from a fixed byte position of a fixed log file, decoded with the
 * platform default charset.
 */
package com.dalvivex.log.util;

import java.io.FileInputStream;

public class FetchLog
{
  public static void main(String[] args) throws Exception
  {
    try (FileInputStream is = new FileInputStream("d:/temp/log/old/0000.log"))
    {
      is.skip(1906577);
      byte[] buf = new byte[200];
      int l = is.read(buf);
      System.out.println(new String(buf, 0, l));
    }
  }
}
