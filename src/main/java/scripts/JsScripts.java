package scripts;

/** Scripts injected into the web view of the browser screen. */
public class JsScripts {

    /**
     * A javascript: address that reports every video element of the page to the screen's
     * "mJava" interface with the page title and address: its own src through onVSI, or else
     * the src of its first source element through onVSSI. The script evaluates to undefined so
     * the page is not replaced.
     */
    public static String getPageScript() {
        return "javascript:(function(){"
                + "var videos=document.getElementsByTagName('video');"
                + "for(var i=0;i<videos.length;i++){"
                + "var src=videos[i].src;"
                + "if(src){mJava.onVSI(src,document.title,location.href);}"
                + "else{var sources=videos[i].getElementsByTagName('source');"
                + "if(sources.length>0&&sources[0].src){mJava.onVSSI(sources[0].src,document.title,location.href);}}"
                + "}"
                + "})()";
    }
}
