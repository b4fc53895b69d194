/*
 * Checks FetchLog by writing a large log to its fixed input path and comparing what it prints with
 * the matching slice of that text.
 */
package com.dalvivex.log.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class FetchLogTest
{
    // Writes the file that FetchLog and the line dump read, under the working directory.
    static void writeLog(String text) throws Exception
    {
      Path log = Paths.get("d:/temp/log/old/0000.log");
      Files.createDirectories(log.getParent());
      Files.write(log, text.getBytes(StandardCharsets.UTF_8));
    }

    static String printedBy(ThrowingRunnable program) throws Throwable
    {
      // Puts the old stream back in finally, so a throwing program does not leave the capture in
      // place; the text is decoded with the platform charset.
      PrintStream out = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      System.setOut(new PrintStream(bytes, true));
      try
      {
        program.run();
      }
      finally
      {
        System.setOut(out);
      }
      return bytes.toString();
    }

    @Test
    public void printsTheBytesAtTheFixedOffset() throws Throwable
    {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; sb.length() < 2000000; i++)
        sb.append("line ").append(i).append('\n');
      writeLog(sb.toString());
      String printed = printedBy(() -> FetchLog.main(new String[0]));
      // Every character is ASCII, so string indexes equal byte offsets: the 200 bytes from 1906577
      // are expected, then a line separator.
      assertEquals(sb.substring(1906577, 1906777) + System.lineSeparator(), printed);
    }
}
