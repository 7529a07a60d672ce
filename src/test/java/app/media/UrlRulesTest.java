/*
 * Pins down the string helpers of AndroidUtils and UrlUtils with literal inputs, so they run on
 * the plain JVM without Android. Each test takes one helper through its normal case and then its
 * empty answers: no match, null input, a dot outside the path, or a playlist without URI lines.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The address and text rules the downloaders and the download dialog rest on (plain Java). */
public class UrlRulesTest {

    @Test
    public void findFirstMatchGivesGroupOneOfTheFirstMatchOrEmpty() {
        // Two og:image tags with different contents show that the earliest match wins.
        String html = "<meta property=\"og:image\" content=\"https://a/1.jpg\"><meta property=\"og:image\" content=\"https://a/2.jpg\">";
        assertEquals("https://a/1.jpg", AndroidUtils.findFirstMatch(html, "property=\"og:image\" content=\"([^\"]+)\""));
        assertEquals("", AndroidUtils.findFirstMatch(html, "og:video\" content=\"([^\"]+)\""));
        assertEquals("", AndroidUtils.findFirstMatch(null, "(x)"));
        assertEquals("", AndroidUtils.findFirstMatch("ab", "a(x)?b"));      // group 1 took no part
    }

    @Test
    public void extractUrlFindsTheFirstAddressInSharedText() {
        assertEquals("https://vimeo.com/76979871", UrlUtils.extractUrl("Look at this https://vimeo.com/76979871 and http://x.y/z"));
        // The closing quote is not taken into the address.
        assertEquals("http://t.co/ab?c=1", UrlUtils.extractUrl("say \"http://t.co/ab?c=1\" now"));
        // An address without a scheme does not count, and the answer is the empty string rather
        // than null.
        assertEquals("", UrlUtils.extractUrl("no address here, just www.example.com"));
        assertEquals("", UrlUtils.extractUrl(null));
    }

    @Test
    public void fileNameAndExtensionComeFromTheLastPathSegment() {
        // Query and fragment are cut off before the last path segment is taken, so
        // clip.mp4?token=1#t=2 gives clip.mp4 and .mp4.
        assertEquals("clip.mp4", UrlUtils.getFileName("https://v.example.com/a/b/clip.mp4?token=1#t=2"));
        assertEquals(".mp4", UrlUtils.getExtension("https://v.example.com/a/b/clip.mp4?token=1#t=2"));
        // Only the last dot of the last segment counts: x.y in an earlier segment and the inner
        // dot of photo.large are passed over.
        assertEquals(".jpg", UrlUtils.getExtension("https://i.example.com/x.y/photo.large.jpg"));
        assertEquals("", UrlUtils.getExtension("https://www.example.com"));           // a dot in the host is no extension
        assertEquals("", UrlUtils.getExtension("https://www.example.com/video/123?fmt=a.mp4"));
        assertEquals("", UrlUtils.getFileName("https://www.example.com/"));
    }

    @Test
    public void isVideoUrlLooksAtThePathsExtensionInAnyCase() {
        assertTrue(AndroidUtils.isVideoUrl("https://v.example.com/CLIP.MP4?sig=abc"));
        assertTrue(AndroidUtils.isVideoUrl("https://v.example.com/a.webm"));
        assertFalse(AndroidUtils.isVideoUrl("https://i.example.com/a.jpg"));
        // Here .mp4 sits in the query while the path ends in /watch, so the address is not a
        // video.
        assertFalse(AndroidUtils.isVideoUrl("https://v.example.com/watch?v=a.mp4"));
        assertFalse(AndroidUtils.isVideoUrl("https://v.example.com/video"));
    }

    @Test
    public void parsePlaylistKeepsTheUriLinesInOrder() {
        // Line ends mix CRLF, LF and a lone CR. Lines starting with # are dropped, the others are
        // trimmed, and blank ones are skipped.
        String m3u8 = "#EXTM3U\r\n#EXT-X-TARGETDURATION:10\r\n#EXTINF:9.0,\r\n  seg0.ts  \r\n\r\n#EXTINF:9.0,\nhttps://cdn.example.com/seg1.ts\r#EXT-X-ENDLIST\n";
        assertEquals(Arrays.asList("seg0.ts", "https://cdn.example.com/seg1.ts"), UrlUtils.parsePlaylist(m3u8));
        assertTrue(UrlUtils.parsePlaylist("#EXTM3U\n").isEmpty());
    }

    @Test
    public void getJsonValueReadsTheEscapedDataConfig() {
        // The config as it appears in an HTML attribute, with &quot; and &amp; entities. The title
        // comes back unescaped, and an object value comes back as JSON text.
        String config = "{&quot;video&quot;:{&quot;id&quot;:1},&quot;title&quot;:&quot;Tom &amp; Jerry&quot;,&quot;thumb&quot;:null}";
        assertEquals("Tom & Jerry", AndroidUtils.getJsonValue(config, "title"));
        assertEquals("{\"id\":1}", AndroidUtils.getJsonValue(config, "video"));
        assertEquals("", AndroidUtils.getJsonValue(config, "thumb"));
        assertEquals("", AndroidUtils.getJsonValue(config, "missing"));
        assertEquals("", AndroidUtils.getJsonValue("not json", "title"));
        assertEquals("", AndroidUtils.getJsonValue(null, "title"));
    }
}
