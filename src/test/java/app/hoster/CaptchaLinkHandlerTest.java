/*
 * Runs the handler of site 1 against local pages through the shared Site rule and checks what
 * lands in the Downloads folder. One test follows a link that a page script builds from the page's
 * own elements. The other follows a link reached only after a reCAPTCHA answer is handed back
 * through the captcha screen's bridge.
 */
package app.hoster;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.solmeto.downmanager.Download;
import com.solmeto.downmanager.DownloadStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptchaLinkHandlerTest {
    @Rule
    public final HostFileManagerTest.Site site = new HostFileManagerTest.Site();

    /** ZIPPYSHARE: the dlbutton script runs over the page's elements, /pd/ becomes /d/, and "file.html" is renamed from the link. */
    @Test
    public void dlbuttonScriptLink() {
        // The span's class is 2, so the script sets the button to /pd/abc/6/my%20song.mp3; only
        // its /d/ form is served below, and any other path gets a 404.
        site.serve("/v/abc/file.html", "<html><body><span id='omg' class='2'></span><a id='dlbutton' href='#'>get</a>"
                + "<script type='text/javascript'>var a = document.getElementById('omg').getAttribute('class');"
                + "document.getElementById('dlbutton').href = '/pd/abc/' + (a * 3) + '/my%20song.mp3';</script></body></html>");
        site.serve("/d/abc/6/my%20song.mp3", "SONG");
        Download d = site.done(site.run(1, "https://www12.zippyshare.com/v/abc/file.html", "file.html"));
        assertEquals(DownloadStatus.SUCCESSFUL, d.status);
        assertEquals("my song.mp3", d.fileName);
        assertEquals("SONG", site.file(d));
    }

    /** A page with a reCAPTCHA key opens ReCaptchaActivity for the page's link; its answer lets the link download. */
    @Test
    public void reCaptchaPage() {
        site.serve("/v/key/file.html", "<div class='g-recaptcha' data-sitekey='" + HostFileManagerTest.Site.KEY + "'></div>"
                + "<a href='https://www12.zippyshare.com/d/key/1/clip.mp4'>get</a>");
        site.serve("/d/key/1/clip.mp4", "CLIP");
        Download d = site.run(1, "https://www12.zippyshare.com/v/key/file.html", "file.html");
        Intent i = site.answer(site.captcha(), "tok");
        // The captcha screen is expected to carry the page's link, not the page itself, as the
        // address it answers for.
        assertEquals("https://www12.zippyshare.com/d/key/1/clip.mp4", i.getStringExtra("captcha_input_url"));
        site.done(d);
        assertEquals("clip.mp4", d.fileName);
        assertEquals("CLIP", site.file(d));
    }
}
