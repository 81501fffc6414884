/*
 * Unpacks hand-built zip archives with ZipUtil.unzip and checks that folders and files are created
 * under the target. Entries whose path climbs out of the target through .. are not written. The
 * target is used the same way with or without a trailing separator, at least one positive progress
 * percentage is reported, and a missing archive raises IOException.
 */
package com.cydelor.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipWritesFilesAndFoldersSkipsClimbingEntriesAndReportsProgress() throws Exception {
        File zip = tmp.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A name ending in / is a directory entry and must become a folder, not a file.
            out.putNextEntry(new ZipEntry("pack/"));
            out.putNextEntry(new ZipEntry("pack/material_pack.json"));
            out.write("{\"ID\":\"p1\"}".getBytes(StandardCharsets.UTF_8));
            // This entry would land beside the target, in the temporary root, if the path were
            // used as given.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("outside".getBytes(StandardCharsets.UTF_8));
        }
        File target = new File(tmp.getRoot(), "out");
        final List<Integer> progress = new ArrayList<>();

        // The first argument is null here. The target ends with a separator, while the second test
        // passes it without one.
        ZipUtil.unzip(null, zip.getPath(), target.getPath() + File.separator, new ZipUtil.ProgressListener() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        });

        assertTrue(new File(target, "pack").isDirectory());
        assertEquals("{\"ID\":\"p1\"}", new String(Files.readAllBytes(new File(target, "pack/material_pack.json").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        assertFalse(progress.isEmpty());
        // Progress is reported while unpacking, not only at the end, so the first value is already
        // above 0.
        assertTrue(progress.get(0) > 0);
    }

    @Test
    public void unzipKeepsEntriesInsideATargetWithoutSeparatorAndReportsErrors() throws Exception {
        File zip = tmp.newFile("bare.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A target without a trailing separator must still put this entry inside it, at
            // out/rose/img/lip.png, not beside it.
            out.putNextEntry(new ZipEntry("rose/img/lip.png"));
            out.write(1);
            // A leading slash followed by .. resolves to a sibling of the target, so this entry
            // must be skipped.
            out.putNextEntry(new ZipEntry("/../sibling/x.txt"));
            out.write(2);
        }
        final File target = tmp.newFolder("out");
        ZipUtil.ProgressListener none = new ZipUtil.ProgressListener() {
            @Override
            public void onProgress(int percent) {
            }
        };

        ZipUtil.unzip(null, zip.getPath(), target.getPath(), none);

        assertTrue(new File(target, "rose/img/lip.png").isFile());
        assertFalse(new File(tmp.getRoot(), "sibling/x.txt").exists());
        // A missing archive raises the error instead of being reported through the listener.
        assertThrows(java.io.IOException.class, () -> ZipUtil.unzip(null, new File(tmp.getRoot(), "missing.zip").getPath(), target.getPath(), none));
    }
}
