/*
 * Exercises HistoryDataSource, which tracks per-pack makeup groups. The first id of a group that
 * checkUpSource sees opens the whole group with one tag entry, status can be read and set by group
 * name, and a closed group makes its ids refused. Ids that belong to no group are always accepted
 * and leave the group map empty, and unknown packs or names report -1.
 */
package com.cydelor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HistoryDataSourceTest {
    private final HistoryDataSource history = new HistoryDataSource();

    @Test
    public void onePartIdOpensItsWholeGroupOnce() {
        // The id 7 opens the eye group.
        assertTrue(history.checkUpSource("pack1", "7"));
        assertEquals(HistoryDataSource.MAKEUP_STATUS_OPEN, history.getMakeUpCurrentStatus("pack1", HistoryDataSource.FACEPART_EYE));
        // another id of the same group finds the group already there
        assertTrue(history.checkUpSource("pack1", "108"));
        // The second id finds its group already there, so no second tag is added.
        assertEquals(1, history.mSourceMap.get("pack1").makeUpIdTagList.size());
    }

    @Test
    public void statusIsReadAndWrittenByWholeGroup() {
        history.checkUpSource("pack1", "5");
        // The status lookup takes a group name, so a string such as "5," matches nothing and gives
        // -1.
        assertEquals(-1, history.getMakeUpCurrentStatus("pack1", "5,"));
        // Closing through the id 5 closes the mouth group, after which checkUpSource refuses 5.
        history.setMakeUpMapStatus("pack1", "5", HistoryDataSource.MAKEUP_STATUS_CLOSE);
        assertEquals(HistoryDataSource.MAKEUP_STATUS_CLOSE, history.getMakeUpCurrentStatus("pack1", HistoryDataSource.FACEPART_MOUTH));
        assertFalse(history.checkUpSource("pack1", "5"));

        history.checkUpSource("pack1", "9");
        history.setMakeUpMapStatus("pack1", "9", HistoryDataSource.MAKEUP_STATUS_CLOSE);
        assertTrue("a single id is no group name", history.checkUpSource("pack1", "10"));
        history.setMakeUpMapStatus("pack1", HistoryDataSource.FACEPART_EYEBROW, HistoryDataSource.MAKEUP_STATUS_CLOSE);
        // Only closing by the eyebrow group name refuses 10, so 10 is in that group and closing 9
        // left it open.
        assertFalse(history.checkUpSource("pack1", "10"));
        // A pack that was never checked reports -1.
        assertEquals(-1, history.getMakeUpCurrentStatus("other", HistoryDataSource.FACEPART_EYEBROW));
    }

    @Test
    public void idInNoGroupIsAlwaysDrawn() {
        assertTrue(history.checkUpSource("pack1", "999"));
        assertTrue(history.mSourceMap.get("pack1").makeUpIdMap.isEmpty());
        assertEquals(-1, history.getMakeUpCurrentStatus("pack1", "999"));
    }
}
