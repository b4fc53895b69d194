/*
 * Indexes a small tree of plain and gzipped logs with CreateIndex and checks each Lucene
 * document's stored fields, then captures the text dump CreateIndex prints with no arguments.
 * Lines over 30 bytes are expected as pieces, each with its own byte offset.
 */
package com.dalvivex.log.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateIndexTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Requires exactly one hit for the exact term in content and compares the stored fields as
     * text, so numbers are given in decimal.
     */
    private static void assertDoc(IndexSearcher searcher, String word, String path, int line, long offset, String date, String time) throws Exception
    {
      TopDocs hits = searcher.search(new TermQuery(new Term("content", word)), 10);
      assertEquals(word, 1, hits.scoreDocs.length);
      Document doc = searcher.doc(hits.scoreDocs[0].doc);
      assertEquals(path, doc.get("path"));
      assertEquals(Integer.toString(line), doc.get("line"));
      assertEquals(Long.toString(offset), doc.get("offset"));
      assertEquals(date, doc.get("date"));
      assertEquals(time, doc.get("time"));
    }

    @Test(timeout = 60000)
    public void indexesPlainAndGzFiles() throws Exception
    {
      File logs = tmp.newFolder("logs");
      File sub = new File(logs, "old/sub");
      sub.mkdirs();
      // The first line with its newline is 30 bytes and "beta two\n" is 9 more, which gives the
      // offsets 30 and 39 checked below.
      Files.write(new File(logs, "old/a.log").toPath(),
          "INFO 03-15 09:30:15 alpha one\nbeta two\nERROR 12-31 23:59:58 gamma".getBytes(StandardCharsets.UTF_8));
      // The first 30 bytes end inside the first character, so both characters start the next piece.
      Files.write(new File(logs, "old/c.log").toPath(), "abcdefghijklmnopqrstuvwxyzab\u65e5\u672c\nomega".getBytes(StandardCharsets.UTF_8));
      try (OutputStream os = new GZIPOutputStream(new FileOutputStream(new File(sub, "b.log.gz"))))
      {
        os.write("DEBUG 01-02 03:04:05 delta\n".getBytes(StandardCharsets.UTF_8));
      }
      File index = new File(tmp.getRoot(), "index");

      // The expected stored paths start with the second argument, "/old", followed by the path
      // below logs/old.
      CreateIndex.main(new String[] { logs.getPath(), "/old", index.getPath() });

      try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(index.toPath())))
      {
        // Three lines of a.log, three pieces of c.log (the alphabet, the two characters, omega)
        // and one gzip line.
        assertEquals(7, reader.numDocs());
        IndexSearcher searcher = new IndexSearcher(reader);
        assertDoc(searcher, "alpha", "/old/a.log", 0, 0, "20170315", "093015");
        // beta has no timestamp yet is expected to carry the date and time of the line before it;
        // c.log, which has none, gets zeros.
        assertDoc(searcher, "beta", "/old/a.log", 1, 30, "20170315", "093015");
        assertDoc(searcher, "gamma", "/old/a.log", 2, 39, "20171231", "235958");
        assertDoc(searcher, "\u65e5\u672c", "/old/c.log", 0, 28, "00000000", "000000");
        assertDoc(searcher, "omega", "/old/c.log", 1, 35, "00000000", "000000");
        assertDoc(searcher, "delta", "/old/sub/b.log.gz", 0, 0, "20170102", "030405");
      }
    }

    @Test(timeout = 60000)
    public void lineDumpPrintsEachPieceUpToTheEnd() throws Throwable
    {
      FetchLogTest.writeLog("a\r\nb.c\nabcdefghijklmnopqrstuvwxyzABCDEFGHI\nend");
      String printed = FetchLogTest.printedBy(() -> CreateIndex.main(new String[0]));
      // "a\r\n" is 3 bytes, so b.c starts at 3 and the long line at 7, whose second piece starts
      // 30 bytes later at 37; the dot prints as a space.
      assertEquals("   0,      0: a\n"
          + "   1,      3: b c\n"
          + "   2,      7: abcdefghijklmnopqrstuvwxyzABCD\n"
          + "   2,     37: EFGHI\n"
          + "   3,     43: end\n", printed);
    }
}
