/*
 * Checks the files page's sort and search rules by calling Utils.getSortListByType and
 * Utils.getSearchByName directly on lists built in memory, with no activity launched. A factory
 * builds DownloadItem objects from JSON, and a helper joins their titles into one string, so each
 * expected order reads as a short run of one-letter titles such as "Abc". The Robolectric runner
 * supplies the Android classes that these models and utilities load, and AppHost.reset runs after
 * each test.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;

import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesRulesTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /**
     * Puts every numeric field in as a string and sets media_type to "audio" only for the mp3
     * extension, so the extension alone decides which tab an item belongs to.
     */
    private static DownloadItem item(String title, String ext, long size, int duration, int id) throws Exception {
        return new DownloadItem(new JSONObject().put("title", title).put("ext", ext).put("filesize", "" + size)
                .put("duration", "" + duration).put("id", "" + id).put("fileStatus", "").put("media_type", ext.equals("mp3") ? "audio" : "video"));
    }

    /**
     * Titles are single letters, so the joined string spells the order directly: "Acb" means A,
     * then c, then b.
     */
    private static String titles(List<? extends DataModel> items) {
        StringBuilder titles = new StringBuilder();
        for (DataModel item : items) {
            titles.append(item.getTitle());
        }
        return titles.toString();
    }

    /** The files page's sort: each basis both ways (0 rising, 1 falling), over the tab's kind only. */
    @Test
    public void sortOrdersTheTabsFilesByEachBasisBothWays() throws Exception {
        // Trace of the expected rows: sizes A 100, c 200, b 300 give "Acb"; durations b 10, c 20,
        // A 30 give "bcA"; Date Added follows the ids c 1, b 2, A 3, giving "cbA". The mp3 "m"
        // never shows on the VIDEO tab.
        List<DownloadItem> files = Arrays.asList(item("b", "mp4", 300, 10, 2), item("A", "mkv", 100, 30, 3),
                item("c", "mp4", 200, 20, 1), item("m", "mp3", 50, 5, 4));
        String[][] expected = {{"Title", "Abc", "cbA"}, {"Size", "Acb", "bcA"}, {"Duration", "bcA", "Acb"},
                {"Date Added", "cbA", "Abc"}};
        for (String[] basis : expected) {
            assertEquals(basis[0], basis[1], titles(Utils.getSortListByType(files, "VIDEO", basis[0], 0)));
            assertEquals(basis[0], basis[2], titles(Utils.getSortListByType(files, "VIDEO", basis[0], 1)));
        }
        // Sorting by Type on the VIDEO tab still drops the mp3, leaving the three videos.
        assertEquals(3, Utils.getSortListByType(files, "VIDEO", "Type", 1).size());
        // Type groups audio and video, each keeping its order.
        List<DownloadItem> kinds = Arrays.asList(files.get(0), files.get(3), files.get(1), item("n", "mp3", 1, 1, 5));
        // Rising Type puts the audio items m and n first and then the videos b and A, each group
        // in its input order; falling Type reverses the groups but not their members.
        assertEquals("mnbA", titles(Utils.getSortListByType(kinds, "ALL", "Type", 0)));
        assertEquals("bAmn", titles(Utils.getSortListByType(kinds, "ALL", "Type", 1)));
        // The MUSIC tab keeps only the mp3 item, whatever the basis.
        assertEquals("m", titles(Utils.getSortListByType(files, "MUSIC", "Size", 0)));
        // Sizes whose difference passes an int (3 000 000 000 and 100 bytes) still sort by size.
        assertEquals("sg", titles(Utils.getSortListByType(Arrays.asList(item("g", "mp4", 3000000000L, 1, 6), item("s", "mp4", 100, 1, 7)), "VIDEO", "Size", 0)));
    }

    /** The files page's search: titles of files and playlists containing the words, in any case, taken literally. */
    @Test
    public void searchFindsTitlesContainingTheWordsInAnyCase() throws Exception {
        // A playlist sits in the same list as the files, so search has to read titles through
        // DataModel and not only from DownloadItem.
        PlaylistItem playlist = new PlaylistItem();
        playlist.setTitle("Clips (live)");
        List<DataModel> items = new ArrayList<>(Arrays.asList(item("clip(1)", "mp4", 1, 1, 1), item("clap", "mp4", 1, 1, 2), playlist));

        // Upper-case "CLIP" matches "clip(1)" and "Clips (live)" but not "clap", and the result
        // keeps the input order.
        assertEquals("clip(1)Clips (live)", titles(Utils.getSearchByName(items, "CLIP")));
        // The unbalanced parenthesis in "p(1" is matched as a plain character and finds only
        // "clip(1)".
        assertEquals("clip(1)", titles(Utils.getSearchByName(items, "p(1")));
        // The dot is not a wildcard: "c.ip" would match "clip" as a pattern, and here it finds
        // nothing.
        assertEquals("", titles(Utils.getSearchByName(items, "c.ip")));
    }
}
