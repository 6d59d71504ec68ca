/*
 * Builds HTML pages for a web view from the app component's CSS and script resources, and zips
 * files or folders. buildAllHtmlForPrint joins every section of a rich-text document into one
 * page. It then passes that page through the image rewriter and then the video rewriter, which
 * swap numeric resource ids in src attributes for file paths inside the component's bundle, and
 * finally prefixes every href with "link:". On hi-res setups, extraScale adds a width attribute to
 * images wider than the screen in density-independent pixels; this needs the context to be an
 * Activity.
 */
package pelsaTra.vReader.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.ResourceCssJSConteiner;

public class HtmlDocumentGenerator {

    /**
     * Wraps bodyContent in a full page with the shared CSS and script. It returns an empty string
     * when the component instance or its resource container is null.
     */
    public static String buildCarcasHtml(String bodyContent) {

        pelsaTra_2 component = pelsaTra_2.getInstance();

        if (component == null) {
            return "";
        }

        ResourceCssJSConteiner cssJs = component.getResourceCssJSConteiner();
        if (cssJs != null) {
            return "<html>" +
                    "<head>" +
                    "    <meta charset=\"UTF-8\">" +
                    cssJs.css +
                    cssJs.jscript +
                    "<meta name=\"viewport\" content=\"width=device-width\"/>" +
                    "</head>" +
                    "<body>" + bodyContent + "</body> </html>";
        } else {
            return "";
        }
    }

    /**
     * Each piece after a "<video " split is turned back into its full tag, and its src is read
     * from that tag. A numeric src is accepted only if its top byte equals the video document
     * type. Its bits 4 to 23 name the folder and its low 4 bits name the file: low 24 bits
     * 0x000123 give "/videos/v00012/3.mov". A src that is not numeric is kept as written. The tag
     * becomes a centred play image linked as "video:" plus the path, and an empty path leaves the
     * tag as it is.
     */
    private static String precessHtmlContentForVideo(Context mContext, String content) {
        if (content.contains("<video ")) {
            String arr[] = content.split("<video ");
            for (int i = 1; i < arr.length; i++) {

                String oldTag = arr[i];
                String videoTag = getViewoHTMLTag("<video " + oldTag);

                String url = getVideoUrl(videoTag);

                int videoId = -1;
                try {
                    videoId = Integer.parseInt(url);

                } catch (Exception e) {

                }


                if (videoId != -1) {
                    if ((videoId >> 24) == DocumentId.DocumentType.dtVideo.i) {
                        url = pelsaTra_2.getInstance().component.bundleURL().getPath() +
                                String.format("/videos/v%05x/%x.mov", ((videoId & 0xFFFFF0) >> 4), (videoId & 0x0F));
                    } else {
                        url = "";
                    }
                }

                if (url.length() > 0) {
                    String playImage;

                    // Above SDK 7 the play icon is loaded from app resources, otherwise from
                    // assets.
                    if (Build.VERSION.SDK_INT > 7) {
                        playImage = "<img src=\"file:///android_res/drawable/video_play.png\"";
                    } else {
                        playImage = "<img src=\"file:///android_asset/files/video_play.png\"";
                    }

                    content = content.replace(videoTag, "<center><a href='video:" + url + "'>" + playImage +
                            (pelsaTra_2.getInstance().isHiResImages ? extraScale(mContext, url.substring(7)) : "")
                            + "/></a></center>");

                }
            }
        }


        return content;

    }

    /**
     * Rewrites every src="N" with the same number N. When the top byte of N is the image document
     * type, bits 6 to 19 give a five-digit hex folder and the low 6 bits give a two-digit hex
     * file: low bits 0xC5 give "/images/00003/05". Images with other types keep their src.
     */
    private static String precessHtmlContentForImages(Context mContext, String content) {

        String arr[] = Pattern.compile("<img").split(content);

        for (int i = 1; i < arr.length; i++) {
            String img = arr[i];

            if (img.split("src=\"").length > 1) {

                String idStr = img.split("src=\"")[1].split("\"")[0];
                // A src that is not a number is left untouched.
                int id;
                try {
                    id = Integer.parseInt(idStr);
                } catch (NumberFormatException e) {
                    continue;
                }

                String url = "";

                if ((id >> 24) == DocumentId.DocumentType.dtImage.i) {
                    url = pelsaTra_2.getInstance().component.bundleURL().getPath() +
                            String.format("/images/%05x/%02x", ((id & 0xFFFC0) >> 6), (id & 0x3F));

                    content = content.replace("src=\"" + id + "\"", "class='imageContent' src=\"" + url + "\"" + (pelsaTra_2.getInstance().isHiResImages ? extraScale(mContext, url.substring(7)) : ""));

                }

            }
        }


        return content;
    }

    /**
     * Returns the text between the first src=" and the next double quote.
     */
    private static String getVideoUrl(String htmlVideo) {
        String videoSRC = "src=\"";
        String result = htmlVideo.substring(htmlVideo.indexOf(videoSRC) + videoSRC.length());

        return result.substring(0, result.indexOf("\""));

    }

    /**
     * The tag runs from "<video " to the end of "</video>". When there is no closing tag, it runs
     * through the first "/>".
     */
    private static String getViewoHTMLTag(String content) {

        int start = content.indexOf("<video ");
        int end = content.indexOf("</video>");

        if (end == -1) {
            end = content.indexOf("/>") + "/>".length();
        } else {
            end = end + "</video>".length();
        }

        return content.substring(start, end);

    }

    /**
     * The Context cast requires an Activity. The screen width becomes density-independent pixels:
     * 1080 px at density 3 gives 360. Only the image bounds are decoded, and an image 800 px wide
     * then yields width="360px".
     */
    private static String extraScale(Context mContext, String url) {

        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int width = (int) (outMetrics.widthPixels / outMetrics.density);


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options);

        if (options.outWidth > width)
            return " width=\"" + width + "px\"";
        return "";
    }

    /**
     * Returns false after printing the stack trace if any step throws. A single file becomes one
     * entry named after its last path component.
     */
    public static boolean zipFileAtPath(String sourcePath, String toLocation) {
        final int BUFFER = 2048;

        File sourceFile = new File(sourcePath);
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(toLocation);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            if (sourceFile.isDirectory()) {
                // Entry names are cut after the parent's path, so the folder's own name stays at
                // their start: with source /a/b, the file /a/b/c.txt becomes "/b/c.txt".
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            } else {
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try { if (origin != null) origin.close(); } catch (IOException ignored) { }
            try { if (out != null) out.close(); } catch (IOException ignored) { }
        }

        return true;

    }

    /**
     * Recurses depth-first through subfolders, writing each file as a new entry and closing that
     * file's stream even when a write fails.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {
        final int BUFFER = 2048;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                try {
                    ZipEntry entry = new ZipEntry(relativePath);
                    out.putNextEntry(entry);
                    int count;
                    byte data[] = new byte[BUFFER];
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        }

    }

    public static String getLastPathComponent(String filePath) {
        // String.split drops trailing empty strings, so "a/b/" gives "b" and "a/file.txt" gives
        // "file.txt".
        String[] segments = filePath.split("/");
        String lastPathComponent = segments[segments.length - 1];
        return lastPathComponent;
    }


    /**
     * Each section becomes an h1 in the app's section colour, with an anchor named by its title,
     * followed by a gradient line and the section's content.
     */
    public static String buildAllHtmlForPrint(Context mContext, VR2RichtextDocument htmlDoc) {
        String sectionTextDefaultColor = pelsaTra_2.getInstance().sectionTextColor;
        StringBuilder string = new StringBuilder();

        string.append(("<html><head>    <meta charset=\"UTF-8\">"));
        string.append(pelsaTra_2.getInstance().getResourceCssJSConteiner().css);
        string.append(pelsaTra_2.getInstance().getResourceCssJSConteiner().jscript);
        string.append(("<meta name=\"viewport\" content=\"width=device-width\"/>"));
        string.append(("</head><body>"));


        for (int i = 0; i < htmlDoc.numSections(); i++) {

            String title = htmlDoc.titleForSection(i);
            // An empty title becomes a non-breaking space so the heading keeps its height. Any
            // title text from its first "<img" on is dropped.
            if (title.length() == 0)
                title = "&nbsp;";
            else if (title.indexOf("<img") != -1)
                title = title.substring(0, title.indexOf("<img"));

            String content = htmlDoc.getSection(i);

            string.append(("<div>"));
            string.append(("<h1 style=\"position:relative; color:"));
            string.append(sectionTextDefaultColor);
            string.append((";\" >"));
            string.append(("<a name=\""));
            string.append(title);
            string.append(("\"></a>"));
            string.append(title);
            string.append(("</h1>"));
            string.append(("<div class=\"bottomToLeftGradientLine\"></div>"));
            string.append(("<div style=\"margin:3px;\">"));
            string.append(content);
            string.append(("</div></div>"));
        }

        string.append(("</body></html>"));

        String value = string.toString().replace("<br>\n" + "\n" + "<br>", "");

        // Images are rewritten before videos, so the play-image tags added by the video pass are
        // never scanned by the image pass.
        value = precessHtmlContentForImages(mContext, value);
        value = precessHtmlContentForVideo(mContext, value);

        // prefix every href with "link:"
        value = value.replace("href=\"", "href=\"link:");
        // This runs after the video pass, so video anchors end up as href='link:video:...'.
        value = value.replace("href='", "href='link:");

        return value;
    }

}
