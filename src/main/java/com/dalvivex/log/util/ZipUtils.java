/*
 * Packs a directory tree into a zip stream and unpacks one into a directory. zip walks the tree
 * depth first, writing each directory's entry before its contents and copying files through one 32
 * KiB buffer. unzip writes each entry under the target after checking that its lowercased name
 * stays inside it. Both close the stream they are given.
 */
package com.dalvivex.log.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
    public static void zip(File dir, OutputStream os) throws Exception
    {
      try (ZipOutputStream zos = new ZipOutputStream(os))
      {
        byte[] buf = new byte[32768];
        // Entry names are built from this starting path, so each begins with '/', e.g. dir/x/a.txt
        // becomes '/x/a.txt'.
        zip(zos, dir, "/", buf);
      }
    }
    
    private static void zip(ZipOutputStream zos, File dir, String path, byte[] buf) throws Exception
    {
      File file = new File(dir, path);
      File[] files = file.listFiles();
      if (files.length == 0)
        return;
      for (int i = 0; i < files.length; i++)
      {
        String sub = path + files[i].getName();
        if (files[i].isDirectory())
        {
          // The trailing '/' is what makes ZipEntry.isDirectory true when the entry is read back.
          sub += "/";
          zos.putNextEntry(new ZipEntry(sub));
          zip(zos, dir, sub, buf);
        }
        else
        {
          zos.putNextEntry(new ZipEntry(sub));
          try (InputStream is = new FileInputStream(files[i]))
          {
            for (int l; (l = is.read(buf)) >= 0;)
              zos.write(buf, 0, l);
          }
        }
      }
    }

    public static void unzip(InputStream is, File dir) throws Exception
    {
      try (ZipInputStream zis = new ZipInputStream(is))
      {
        unzip(zis, dir);
      }
    }
    
    private static void unzip(ZipInputStream zis, File dir) throws Exception
    {
      byte[] buf = new byte[32768];
      // The trailing separator stops a sibling such as out2 from passing the prefix check for out.
      String root = dir.getCanonicalPath() + File.separator;
      for (;;)
      {
        ZipEntry ze = zis.getNextEntry();
        if (ze == null)
          break;
        // entry names must not lead outside the target directory
        File target = new File(dir, ze.getName().toLowerCase());
        if (!target.getCanonicalPath().startsWith(root))
          throw new IOException("zip entry outside target directory: " + ze.getName());
        if (ze.isDirectory())
        {
          target.mkdirs();
        }
        else
        {
          // FileOutputStream needs the parent directory to exist, as it does when its directory
          // entry came first, which zip always writes.
          try (OutputStream os = new BufferedOutputStream(new FileOutputStream(target)))
          {
            for (int l; (l = zis.read(buf)) >= 0;)
              os.write(buf, 0, l);
          }
        }
      }
    }
}
