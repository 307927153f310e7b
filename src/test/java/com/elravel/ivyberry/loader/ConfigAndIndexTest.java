/*
 * Pins down two formats the loader reads. Config text has alternating key and value lines, where a
 * repeated key keeps its last value, a final key with no value reads as null and getInt gives 0
 * for an absent key. The index file is written here as an int id followed by a length-prefixed
 * path and digest.
 */
package com.elravel.ivyberry.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigAndIndexTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configParsesKeyValueLines() {
        ConfigMap config = ConfigMap.parse("cacheName\nfirst\nargLength\n2\ncacheName\nsecond\nlonely", "\n");
        assertEquals("second", config.getValue("cacheName"));
        assertEquals(2, config.getInt("argLength"));
        assertNull(config.getValue("lonely"));
        assertEquals(0, config.getInt("missing"));
    }

    @Test
    public void indexReadsEntriesThroughPacket() throws Exception {
        File index = tmp.newFile("mainindex.agf");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(index));
        // The digest is stored as text, and readIndex is expected to return those text bytes
        // unchanged, not decoded hex.
        String[][] entries = {{"/code/app.jar", "0a1b"}, {"/other.cfg", "2c3d"}};
        for (int i = 0; i < entries.length; i++) {
            out.writeInt(i);
            for (String s : entries[i]) {
                out.writeInt(s.length());
                out.writeBytes(s);
            }
        }
        out.close();
        List<IndexEntry> read = Download.readIndex(index.getPath());
        assertEquals(2, read.size());
        assertEquals(1, read.get(1).index);
        assertEquals("/other.cfg", read.get(1).path);
        assertArrayEquals("2c3d".getBytes(), read.get(1).digest);
    }
}
