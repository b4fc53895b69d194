/*
 * Builds a Lucene index from a tree of log files, with one document per piece of a line. run opens
 * the index with a CJK analyzer, and indexDir walks the tree depth first. Each file is read
 * plainly or through gzip, depending on its '.gz' suffix. InputContext cuts the bytes into pieces
 * of at most 30 bytes and tracks each piece's line number and offset. indexLine keeps date and
 * time on that InputContext, so a piece without a log header takes the ones last seen in the same
 * file.
 */
package com.dalvivex.log.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class CreateIndex 
{
    /**
     * Groups are the level letters, MM-DD, HH:MM:SS and the message, and matches() requires the
     * whole piece to have this shape.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("^([A-Z]+)[ ]+([0-9]{2}-[0-9]{2}) ([0-9]{2}:[0-9]{2}:[0-9]{2}) (.+)$");

    private File logs;
    
    /**
     * Start directory relative to logs; each document's path field begins with it, joined to names
     * by '/'.
     */
    private String path;
    
    private File index;
    
    private void indexDir(File logs, String path, IndexWriter writer) throws Exception
    {
      File file = new File(logs, path);
      System.out.println("index directory: " + file.getAbsolutePath());
      File[] files = file.listFiles();
      if (files.length == 0)
        return;
        
      for (int i = 0; i < files.length; i++)
      {
        String sub = path + "/" + files[i].getName();
        if (files[i].isDirectory())
          indexDir(logs, sub, writer);
        else
          indexFile(logs, sub, writer);
      }
    }
    
    private void indexFile(File logs, String path, IndexWriter writer) throws Exception
    {
      File file = new File(logs, path);
      System.out.println("index file: " + file.getAbsolutePath());
      // The reader is chosen by name suffix only, so offsets for a .gz file count bytes of its
      // decompressed content.
      if (path.endsWith(".gz"))
        indexFileGz(logs, path, writer);
      else
        indexFilePlain(logs, path, writer);
    }
    
    private void indexFilePlain(File logs, String path, IndexWriter writer) throws Exception
    {
      try (InputStream is = new FileInputStream(new File(logs, path)))
      {
        InputContext ic = new InputContext(is);
        for (String line; (line = ic.readLine()) != null;)
        {
          indexLine(path, ic, line, writer);
        }
      }
    }
  
    private void indexFileGz(File dir, String path, IndexWriter writer) throws Exception
    {
      try (InputStream is = new GZIPInputStream(new FileInputStream(new File(dir, path))))
      {
        InputContext ic = new InputContext(is);
        for (String line; (line = ic.readLine()) != null;)
          indexLine(path, ic, line, writer);
      }
    }
    
    private void indexLine(String path, InputContext ic, String content, IndexWriter writer) throws Exception
    {
      Matcher matcher = LINE_PATTERN.matcher(content);
      if (matcher.matches())
      {
        // log lines carry only month and day; the year is fixed
        String s = matcher.group(2);
        // E.g. '03-15' gives '20170315', and below '12:34:56' gives '123456'; the level group is
        // dropped and content becomes the message alone.
        ic.date = "2017" + s.substring(0, 2) + s.substring(3, 5);
        s = matcher.group(3);
        ic.time = s.substring(0, 2) + s.substring(3, 5) + s.substring(6, 8);
        content = matcher.group(4);
      }
      // A piece that fails the pattern is indexed whole, with the date and time left on ic.
      Document doc = new Document();
      doc.add(new StringField("path", path, Field.Store.YES));
      doc.add(new StringField("line", Integer.toString(ic.line), Field.Store.YES));
      doc.add(new StringField("offset", Long.toString(ic.offset), Field.Store.YES));
      doc.add(new StringField("date", ic.date, Field.Store.YES));
      doc.add(new StringField("time", ic.time, Field.Store.YES));
      // Only content is tokenized, and it is not stored: a hit returns path, line, offset, date
      // and time, not the text.
      doc.add(new TextField("content", content, Field.Store.NO));
      doc.add(new SortedDocValuesField("order", new BytesRef(String.format("%s%08d", ic.time, ic.line))));
      writer.addDocument(doc);
    }
    
    private void run() throws Exception
    {
      // Closing the writer at the end of the try commits the documents; with the default open
      // mode, an existing index here is added to.
      try (Directory dir = FSDirectory.open(index.toPath());
          IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new CJKAnalyzer())))
      {
        indexDir(logs, path, writer);
      }
    }
    
    /**
     * Returns a stream as pieces of at most 30 bytes, recording each piece's zero-based line
     * number and starting byte offset.
     */
    private static class InputContext
    {
      private InputStream is;
      
      private int line = 0;
      
      private long offset = 0;
      
      /**
       * These count lines ended and bytes consumed so far, including '\r', '\n' and bytes still
       * pending in lineBuf.
       */
      private int nextLine = 0;
      
      private long nextOffset = 0;
      
      private String date = "00000000";
      
      private String time = "000000";
            
      private byte buf[] = new byte[0x10000];
      
      private int bufPos = 0;
      
      private int bufEnd = 0;
      
      /**
       * Holds the pending bytes of the current piece; after a return it keeps at most 3
       * carried-over bytes.
       */
      private byte[] lineBuf = new byte[30];
      
      private int lineLen = 0;
      
      private boolean inputEnd = false;
      
      public InputContext(InputStream is)
      {
        this.is = is;
      }

      // Returns the next line, cut into chunks of at most lineBuf.length bytes;
      // '\r' is dropped and '.' is replaced by a space.
      public String readLine() throws Exception
      {
        // These record where the returned piece starts; nextLine and nextOffset already point past
        // it, and past the bytes carried over in lineBuf.
        line = nextLine;
        offset = nextOffset - lineLen;
        for (;;)
        {
          if (bufPos >= bufEnd)
          {
            if (inputEnd)
            {
              // At end of input, pending bytes (a last line without '\n', or carried bytes) form
              // one final piece, and null follows.
              if (lineLen > 0)
              {
                nextLine++;
                String s = new String(lineBuf, 0, lineLen, "UTF-8");
                lineLen = 0;
                return s;
              }
              return null;
            }
            bufPos = 0;
            bufEnd = is.read(buf);
            if (bufEnd <= 0)
            {
              inputEnd = true;
              continue;
            }
          }
          // c keeps the last byte taken, telling whether copying stopped at '\n', at a full
          // lineBuf or at the end of buf; in the last case the loop refills buf and keeps the
          // pending bytes.
          byte c = 0;
          int mark = bufPos;
          while (bufPos < bufEnd && lineLen < lineBuf.length)
          {
            c = buf[bufPos++];
            if (c == '\r')
              continue;
            if (c == '\n')
              break;
            // Only the single byte '.' is replaced; every byte of a multi-byte UTF-8 character is
            // 0x80 or above, so characters stay intact.
            if (c == '.')
              c = ' ';
            lineBuf[lineLen++] = c;
          }
          // Counts every consumed byte, dropped '\r' and '\n' included, so offsets point into the
          // raw stream.
          nextOffset += bufPos - mark;
          if (c == '\n' || lineLen >= lineBuf.length)
          {
            if (c == '\n')
              nextLine++;
            // A full piece ends before a UTF-8 character whose bytes do not all fit; those bytes
            // start the next piece.
            int len = lineLen;
            if (c != '\n')
            {
              // E.g. with 30 bytes whose last two begin a 3-byte character, k stops at 28 and 28 +
              // 3 > 30, so the piece is 28 bytes and 2 bytes move to the front for the next piece.
              int k = lineLen - 1;
              while (k > lineLen - 4 && (lineBuf[k] & 0xC0) == 0x80)
                k--;
              int lead = lineBuf[k] & 0xFF;
              if (lead >= 0xC0 && k + (lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : 2) > lineLen)
                len = k;
            }
            String s = new String(lineBuf, 0, len, "UTF-8");
            lineLen -= len;
            System.arraycopy(lineBuf, len, lineBuf, 0, lineLen);
            return s;
          }
        }
      }
    }
    
    public static void main1(String[] args) throws Exception
    {
      if (args.length != 3)
      {
        System.err.println("usage: java com.dalvivex.log.util.CreateIndex <logs directory> <path> <index directory>");
        System.exit(1);
      }
      CreateIndex ci = new CreateIndex();
      ci.logs = new File(args[0]);
      ci.path = args[1];
      ci.index = new File(args[2]);
      ci.run();
    }
    
    public static void main(String[] args) throws Exception
    {
      if (args.length > 0)
      {
        main1(args);
        return;
      }
      try (InputStream is = new FileInputStream("d:/temp/log/old/0000.log"))
      {
        InputContext ic = new InputContext(is);
        while (ic.line < 20000)
        {
          String s = ic.readLine();
          if (s == null)
            break;
          System.out.printf("%4d, %6d: %s\n", ic.line, ic.offset, s);
        }
      }
    }

}
