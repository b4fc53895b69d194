/*
 * Round-trips a folder through ZipUtils.zip and unzip in memory and checks what comes back,
 * including a lower-cased subfolder and an empty directory, then checks that unzip rejects an
 * entry whose name leads out of the target folder.
 */
package com.dalvivex.log.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders first, since paths such as Sub/B.txt name folders that do
     * not exist yet.
     */
    private static void write(File file, String text) throws Exception
    {
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception
    {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unzipGivesBackTheZippedTree() throws Exception
    {
      File src = tmp.newFolder("src");
      write(new File(src, "a.txt"), "hello");
      write(new File(src, "Sub/B.txt"), "world");
      // This directory holds no files, so it comes back only if the zip records the directory
      // itself.
      new File(src, "empty").mkdir();
      ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      ZipUtils.zip(src, zipped);

      File out = tmp.newFolder("out");
      ZipUtils.unzip(new ByteArrayInputStream(zipped.toByteArray()), out);
      // Sets are compared because File.list gives no fixed order; Sub and B.txt are expected back
      // as sub and b.txt.
      assertEquals(new HashSet<>(Arrays.asList("a.txt", "sub", "empty")), new HashSet<>(Arrays.asList(out.list())));
      assertEquals("hello", read(new File(out, "a.txt")));
      assertArrayEquals(new String[] { "b.txt" }, new File(out, "sub").list());
      assertEquals("world", read(new File(out, "sub/b.txt")));
      assertEquals(0, new File(out, "empty").list().length);
    }

    @Test
    public void unzipRefusesAnEntryOutsideTheTarget() throws Exception
    {
      ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      try (ZipOutputStream zos = new ZipOutputStream(zipped))
      {
        zos.putNextEntry(new ZipEntry("../x"));
        zos.write(1);
      }
      File out = tmp.newFolder("out");
      assertThrows(IOException.class, () -> ZipUtils.unzip(new ByteArrayInputStream(zipped.toByteArray()), out));
      // Unzipping the entry ../x must fail with IOException, and neither the parent folder nor the
      // target may hold anything afterwards.
      assertFalse(new File(tmp.getRoot(), "x").exists());
      assertEquals(0, out.list().length);
    }
}
