/*
 * Turns the sections of a rich-text document into HTML, either for display in a WebView or as a
 * zipped, self-contained HTML package. Each builder starts from an RxJava Observable that emits
 * one HTML fragment per section index, in list order. A flag on the pelsaTra_2 singleton chooses
 * between a layout with collapsible gradient headers and a plainer layout. For display, numeric
 * image and video ids are resolved to files under the component bundle URL; for export, the same
 * ids are copied into images and videos folders beside the saved page and rewritten as relative
 * paths. Colours, button names and hi-res mode all come from that shared singleton.
 */
package pelsaTra.vReader.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.mobl.ComponentLocation;
import com.zalnolin.mobl.component.pelsaTra_2;

import org.zalvatec.component.vreader.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.regex.Pattern;

import rx.Observable;
import rx.functions.Func1;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2RichtextDocument;

public class ObserverHtmlSection {
    /**
     * Used to decode drawables and, when isHiResImages is set, cast to Activity to read the
     * display size, so it must be an Activity in that mode.
     */
    Context mContext;
    VR2RichtextDocument document_;
    /**
     * Read once here, so later changes to the singleton's section colour do not reach an existing
     * instance.
     */
    String textColour;

    public ObserverHtmlSection(Context context, VR2RichtextDocument documentRichText) {
        document_ = documentRichText;
        mContext = context;
        this.textColour = pelsaTra_2.getInstance().sectionTextColor;
    }

    /**
     * Same as the two-argument form with collapceAll false, so old-style sections open or close by
     * their own initial state.
     */
    public Observable<String> createObserverGenarateHtml(Vector<Integer> canonicalSectionList_) {
        return createObserverGenarateHtml(canonicalSectionList_, false);
    }
    /**
     * Emits one display-ready fragment per index: images and videos are resolved to bundle URLs,
     * and then the break removal and href rewriting are applied to the processed string.
     */
    public Observable<String> createObserverGenarateHtml(Vector<Integer> canonicalSectionList_, boolean collapceAll) {

        return createObserverGenarateHtmlwithNoPrecessContent(canonicalSectionList_,collapceAll)

                .map(htmlContent -> processHtmlContentForImages(htmlContent))
                .map(htmlContent -> processHtmlContentForVideo(htmlContent))
                .map(t -> t.replace("<br>\n\n<br>", "")
                                .replace("href=\"","href=\"link:")
                                .replace("href='","href='link:")
                );
    }

    /**
     * Raw section markup with no media resolution, shared by display and zip export. Every
     * "<br>\n\n<br>" sequence is removed, and each href value in double or single quotes is
     * prefixed with "link:", e.g. href="#a" becomes href="link:#a".
     */
    public Observable<String> createObserverGenarateHtmlwithNoPrecessContent(Vector<Integer> canonicalSectionList_,boolean collapceAll){
        return (pelsaTra_2.getInstance().isVreaderSectionOldStyle() ?
            crateObservableForOldSectionStyle(canonicalSectionList_,collapceAll):
            crateObservableForNewSectionStyle(canonicalSectionList_))
                    .map(t -> t.replace("<br>\n\n<br>", "")
                            .replace("href=\"","href=\"link:")
                            .replace("href='","href='link:")
                    );
    }

    /**
     * Builds the newer layout: each section is a div with an optional h1 title, a gradient divider
     * line and a margin-wrapped body.
     */
    private Observable<String> crateObservableForNewSectionStyle(Vector<Integer> canonicalSectionList_) {
        return Observable.from(canonicalSectionList_)
                .map(new Func1<Integer, String>() {
                    @Override
                    public String call(Integer index) {
                        String htmlContent = "";
                        StringBuilder htmlContentBuilder = new StringBuilder();
                        htmlContentBuilder.append("<div>");
                        String sectionTitle = document_.titleForSection(index);
                        // An empty title becomes a non-breaking space so a header still renders,
                        // except for index 0, which then gets no header at all.
                        if (sectionTitle.length() == 0 && index != 0)
                            sectionTitle = "&nbsp;";

                        if (sectionTitle.length() != 0) {
                            String fSectionTitle;
                            // Everything from the first <img onward is dropped from the title,
                            // e.g. "Intro<img src='1'/>" is shown as "Intro".
                            if (sectionTitle.indexOf("<img") != -1) {
                                fSectionTitle = sectionTitle.substring(0, sectionTitle.indexOf("<img"));
                            } else {
                                fSectionTitle = sectionTitle;
                            }

                            htmlContentBuilder.append("<h1 style=\"position:relative; color:");
                            htmlContentBuilder.append(textColour);
                            htmlContentBuilder.append(";\" >");
                            // Each section gets a named anchor vr2s<index> inside its header.
                            htmlContentBuilder.append("<a name=\"vr2s");
                            htmlContentBuilder.append(index);
                            htmlContentBuilder.append("\"></a>");
                            htmlContentBuilder.append(fSectionTitle);
                            htmlContentBuilder.append("</h1>");
                            htmlContentBuilder.append("<div class=\"bottomToLeftGradientLine\"></div>");
                        }

                        htmlContent = document_.getSection(index);
                        // Only this layout wraps tables for scrolling.
                        htmlContent = processHtmlContentForTables(htmlContent);
                        htmlContentBuilder.append("<div style=\"margin:3px;\">").append(htmlContent).append("</div></div>");
                        return htmlContentBuilder.toString();
                    }
                });

    }

    /**
     * Wraps each table in a div with overflow:auto so a wide table scrolls inside its box.
     * Splitting on "<table " yields one piece after the first for each table, and each piece is
     * given its prefix back before the full tag is extracted.
     */
    private String processHtmlContentForTables(String htmlContent) {
        if(htmlContent.contains("<table ")){
            String[] webViewSplit = htmlContent.split("<table ");
            for(int i = 1; i < webViewSplit.length; i++){
                String tableTag = getTableHTMLTag("<table " +webViewSplit[i]);
                htmlContent = htmlContent.replace(tableTag,"<div style=\"overflow:auto\">"+tableTag+"</div>");

            }
        }
        return htmlContent;
    }

    /**
     * Returns the text from the first "<table " through the first "</table>"; if there is no
     * closing tag, it ends just after the first "/>" instead.
     */
    private static String getTableHTMLTag(String webPreviewHTML) {
        int startLink = webPreviewHTML.indexOf("<table ");
        int endLink = webPreviewHTML.indexOf("</table>");
        if(endLink == -1){
            endLink = webPreviewHTML.indexOf("/>") + "/>".length();
        }else{
            endLink += "</table>".length();
        }

        return webPreviewHTML.substring(startLink,endLink);
    }

    /**
     * Builds the older layout with collapsible gradient headers. Button names, gradient colours,
     * the resulting image URLs and the CSS gradient are computed once per call and shared by all
     * emitted fragments.
     */
    private Observable<String> crateObservableForOldSectionStyle(Vector<Integer> canonicalSectionList_,boolean collapceAll) {

        String openButton = pelsaTra_2.getInstance().sectionOpenButton;
        String closeButton = pelsaTra_2.getInstance().sectionCloseButton;
        String gradientStart = pelsaTra_2.getInstance().sectionGradientStart;
        String gradientEnd = pelsaTra_2.getInstance().sectionGradientEnd;

        String openButtonFull = "file:///android_res/drawable/" + openButton + ".png";
        String closeButtonFull = "file:///android_res/drawable/" + closeButton + ".png";
        final String styleString = "-webkit-gradient(linear, left top, left bottom, from(" +
                gradientStart + "), to(" + gradientEnd + "))";

        return Observable.from(canonicalSectionList_)
                .map(new Func1<Integer, String>() {
                    @Override
                    public String call(Integer index) {
                        boolean hasHeader = false;
                        // A lone section gets a header only if its title is non-empty and differs
                        // from the document title; when there are several sections, every one gets
                        // a header.
                        if (canonicalSectionList_.size() == 1) {
                            String titleForIndex = document_.titleForSection(canonicalSectionList_.get(0));
                            hasHeader = (titleForIndex.length() != 0 && !titleForIndex.equals(document_.title()));
                        } else {
                            hasHeader = true;
                        }

                        StringBuilder htmlContentBrilder = new StringBuilder();
                        // Each link gains an onclick, placed before its href, that calls GoToAnc
                        // with this section index and the link text.
                        String sectionHtmlString = document_.getSection(index)
                                .replace("<a href=\"",
                                        "<a onclick=\"javascript:GoToAnc(" + index + ", this.innerHTML);\" href=\"");
                        String imageView;
                        String divDisplay;
                        // When collapceAll is true, every body is visible and the close button is
                        // shown, whatever the section's initial state.
                        if (document_.sectionIsInitiallyExpanded(index) || collapceAll) {
                            divDisplay = "block";
                            imageView = closeButtonFull;
                        } else {
                            divDisplay = "none";
                            imageView = openButtonFull;
                        }

                        if (hasHeader) {
                            String sectionTitle = "";
                            String fSectionTitle;
                            String buttonsCode2 = "";
                            sectionTitle = document_.titleForSection(index);
                            // An empty title becomes a non-breaking space so the header is not
                            // empty.
                            if (sectionTitle.length() == 0)
                                sectionTitle = "&nbsp;";
                            else if (sectionTitle.indexOf("<img") != -1) {
                                // The trailing image markup is split off into a side cell, with
                                // alignment, spacing and a 25px height inserted before each "/>".
                                buttonsCode2 = sectionTitle.substring(sectionTitle.indexOf("<img")).replace("/>", " align=\"top\"  hspace=\"5\" height=\"25px\" />");
                                sectionTitle = sectionTitle.substring(0, sectionTitle.indexOf("<img"));
                            } else
                                buttonsCode2 = "";
                            fSectionTitle = sectionTitle;

                            // A single section gets a static header with no toggle handler and no
                            // arrow image.
                            if (canonicalSectionList_.size() == 1) {
                                htmlContentBrilder.append("<h1 id=\"vr2t");
                                htmlContentBrilder.append(index);
                                htmlContentBrilder.append("\" style=\"position:relative;background:");
                                htmlContentBrilder.append(styleString);
                                htmlContentBrilder.append("; color:");
                                htmlContentBrilder.append(textColour);
                                htmlContentBrilder.append(";\" >");
                                htmlContentBrilder.append("<a name=\"");
                                htmlContentBrilder.append(fSectionTitle);
                                htmlContentBrilder.append("\"></a>");
                                htmlContentBrilder.append(fSectionTitle);
                                htmlContentBrilder.append("</h1>");
                            } else {
                                // The header id vr2t, the arrow id vr2i and the body id vr2s all
                                // carry the same index, and the header's onclick passes that index
                                // to vr2x, which ties the parts of one section together.
                                htmlContentBrilder.append("<h1 id=\"vr2t");
                                htmlContentBrilder.append(index);
                                htmlContentBrilder.append("\" style=\"position:relative;background:");
                                htmlContentBrilder.append(styleString);
                                htmlContentBrilder.append("; color:");
                                htmlContentBrilder.append(textColour);
                                htmlContentBrilder.append(";\" onclick=\"javascript:vr2x(");
                                htmlContentBrilder.append(index);
                                htmlContentBrilder.append(");\">");
                                htmlContentBrilder.append("<a name=\"");
                                htmlContentBrilder.append(fSectionTitle);
                                htmlContentBrilder.append("\" ></a>");
                                // The title and any image cell sit in nested CSS table cells,
                                // which keeps the image vertically aligned beside the text.
                                htmlContentBrilder.append("<div style=\"display:table-cell;width:50%\">");
                                htmlContentBrilder.append("<div style=\"display:table-row\">");
                                htmlContentBrilder.append("<div style=\"display:table-cell;vertical-align:middle; padding-right:15px;\">");
                                htmlContentBrilder.append(fSectionTitle);
                                htmlContentBrilder.append("</div>");
                                htmlContentBrilder.append("<div style=\"display:table-cell;");
                                htmlContentBrilder.append("\">");
                                htmlContentBrilder.append(buttonsCode2);
                                htmlContentBrilder.append("</div>");
                                htmlContentBrilder.append("</div>");
                                htmlContentBrilder.append("</div>");
                                // The arrow image is pinned to the right edge, and its src shows
                                // whether the body starts open or closed.
                                htmlContentBrilder.append("<img id = \"vr2i");
                                htmlContentBrilder.append(index);
                                htmlContentBrilder.append("\" style=\"position:absolute;right:4px;top:16px;height:12px;\" src=\"");
                                htmlContentBrilder.append(imageView);
                                htmlContentBrilder.append("\"/></h1>");
                            }
                        } else {
                            // without a header the section can't be collapsed, so always show it
                            divDisplay = "block";
                        }

                        // The body's display is block or none, as chosen above, and tapping it
                        // calls toggleBars.
                        htmlContentBrilder.append("<div style=\"margin:3px;padding:5px;display:");
                        htmlContentBrilder.append(divDisplay);
                        htmlContentBrilder.append("\" id=\"vr2s");
                        htmlContentBrilder.append(index);
                        htmlContentBrilder.append("\" onclick=\"javascript:toggleBars();\">");
                        htmlContentBrilder.append(sectionHtmlString);
                        htmlContentBrilder.append("</div>");
                        return htmlContentBrilder.toString();
                    }
                });
    }

    /**
     * The document folder is created when this method is called; copying, saving and zipping run
     * only when the returned Observable is subscribed. Titles are sanitised by replacing every
     * character other than a letter, digit or dot with an underscore, e.g. "Q&A 1.2" gives folder
     * Q_A_1.2, page Q_A_1.2.html inside it and Q_A_1.2.zip beside it. The Observable emits one
     * File, the zip.
     */
    public Observable<File> createObserverForDocumentZip(Context context,Vector<Integer> canonicalSectionList_, File tempDirectory){
        File documentFile = new File(tempDirectory,document_.title().replaceAll("[^A-Za-z0-9.]","_"));
        if(documentFile.exists()) {
            documentFile.delete();
        }
        documentFile.mkdirs();

        File zipFile = new File(tempDirectory,document_.title().replaceAll("[^A-Za-z0-9.]","_")+".zip");

        File imagesDir = new File(documentFile, "images");
        File videosDir = new File(documentFile, "videos");
        // Starts from unprocessed fragments because media ids here must become local relative
        // paths rather than bundle URLs.
        return createObserverGenarateHtmlwithNoPrecessContent(canonicalSectionList_,false)
                .map(htmlString -> processVideoUrlsToLocalPath(context,htmlString, imagesDir, videosDir))
                .toList()
                .map(sections -> {
                    StringBuilder stringBuilder = new StringBuilder();
                    for(String section:sections){
                        stringBuilder.append(section);
                    }
                    return  stringBuilder.toString();
                })
                .map(htmlString -> HtmlDocumentGenerator.buildCarcasHtml(htmlString))
                .map(htmlString -> {
                    // Image copying and button rewriting run on the whole wrapped page.
                    String modifiedHTML = processImagesPathForLocalPath(context,htmlString, imagesDir);
                    // section button images to folder
                    if (pelsaTra_2.getInstance().isVreaderSectionOldStyle()) {
                        String openButton = pelsaTra_2.getInstance().sectionOpenButton;
                        String closeButton = pelsaTra_2.getInstance().sectionCloseButton;
                        String openButtonFull = "file:///android_res/drawable/" + openButton + ".png";
                        String closeButtonFull = "file:///android_res/drawable/" + closeButton + ".png";

                        // Swaps the android_res button URLs from the old layout for relative
                        // paths, then writes the drawables under the configured names without a
                        // .png extension so they match those paths.
                        modifiedHTML = modifiedHTML.replace(closeButtonFull, "images/" + closeButton);
                        modifiedHTML = modifiedHTML.replace(openButtonFull, "images/" + openButton);

                        copyResourceImageToFolder(mContext, R.drawable.section_close_button, new File(imagesDir, closeButton));
                        copyResourceImageToFolder(mContext, R.drawable.section_open_button, new File(imagesDir, openButton));
                    }
                    return modifiedHTML;
                })
                .doOnNext(htmlString -> {
                    // The page file uses the sanitised title and sits inside the document folder
                    // that is zipped next.
                    File fileToSave = new File(documentFile, document_.title().replaceAll("[^A-Za-z0-9.]","_")+".html");

                    OkhttpClientServerFactory.saveStringToFile(fileToSave,htmlString);
                })
                .map(htmlString -> {
                    // Zips the whole document folder, including the page, images and videos, into
                    // the sibling .zip.
                    HtmlDocumentGenerator.zipFileAtPath(documentFile.getAbsolutePath(),zipFile.getAbsolutePath());

                    return zipFile;
                });
    }

    /**
     * Export-side video handling: each video tag is replaced by an EMBED and a download link that
     * point at a local copy, and the images and videos folders are created as needed. If there is
     * no "<video " tag, the input is returned unchanged.
     */
    private String processVideoUrlsToLocalPath(Context context,String htmlString, File imagesDir, File videosDir) {
        if(htmlString.contains("<video ")){
            if(videosDir.exists()){
                videosDir.delete();
            }
            if(!imagesDir.exists()){
                imagesDir.mkdir();
            }
            videosDir.mkdirs();
            String htmlWithLocalVideoURL = htmlString;
            String[] webViewSplit = htmlWithLocalVideoURL.split("<video ");
            for(int i = 1; i < webViewSplit.length; i++){
                String videoTag = getViewoHTMLTag("<video " +webViewSplit[i]);
                String videoUrl = getVideoUrl(videoTag);

                // -1 marks a non-numeric src; a tag with such a src keeps its src as the video
                // path.
                int idInt = -1;
                try {
                    idInt = Integer.parseInt(videoUrl);
                }catch (Exception e){
                }
                if(idInt != -1){
                    // The top byte holds the document type, and only video ids are copied. Bits
                    // 4–23 give the group and the low 4 bits the position, e.g. low bits 0x12345
                    // give group 0x1234 and position 5, copied from <bundle>/videos/v01234/5.mov
                    // to videos/v01234/_5_.mov.
                    if(idInt >> 24 == DocumentId.DocumentType.dtVideo.i){
                        int fileGroup = (idInt & 0x00fffff0) >> 4;
                        int filePos = (idInt & 0x0000000f);
                        videoUrl = String.format("videos/v%05x/_%x_.mov", fileGroup, filePos);

                        String imagePath = pelsaTra_2.getInstance().component.bundleURL().getPath()+String.format("/videos/v%05x/%x.mov", fileGroup, filePos);
                        File imageGroupFile = new File(videosDir, String.format("v%05x", fileGroup));
                        imageGroupFile.mkdirs();
                        String imageTempFileName = String.format("_%x_.mov", filePos);
                        File tempImageFile = new File(imageGroupFile + "/" + imageTempFileName);

                        tempImageFile.getParentFile().mkdirs();

                        try {
                            tempImageFile.createNewFile();
                            // Bundled components read through the app's assets; others copy from
                            // the file-system path.
                            if(pelsaTra_2.getInstance().component.location() == ComponentLocation.ComponentLocationBundled){
                                InputStream imagePathStream = context.getAssets().open(imagePath);
                                FileOutputStream tempImageFileStream = new FileOutputStream(tempImageFile);
                                ApplicationPDB.getInstance(context).saveFile(imagePathStream, tempImageFileStream);
                            }else{
                                FMSFile.copyFile(new File(imagePath), tempImageFile);
                            }
                        } catch (IOException e) {
                            // A failed copy is only logged, and the page still points at the local
                            // path.
                            e.printStackTrace();
                        }


                    }else{
                        // Numeric ids of other types leave the tag unchanged.
                        videoUrl="";
                    }
                }

                if(videoUrl.length() > 0){
                    // The play icon is written into images for each converted tag.
                    File imagePlayIcon = new File(imagesDir, "video_play.png");
                    copyResourceImageToFolder(context, R.drawable.video_play, imagePlayIcon);
                    // The tag becomes a 400×300 EMBED plus a Download Video link, both pointing at
                    // the same path.
                    String videoURLString =     "<EMBED SRC=\""+videoUrl+"\" WIDTH=400 HEIGHT = 300 " +
                                            "AUTOPLAY=\"true\" CONTROLLER=\"true\" LOOP=\"false\" " +
                                            "PLUGINSPAGE=\"http://www.apple.com/quicktime/\"><br>" +
                                            "<a href=\"  "+videoUrl+"\">Download Video</a>";
                    htmlWithLocalVideoURL = htmlWithLocalVideoURL.replace(videoTag, videoURLString);
                }
            }
            return htmlWithLocalVideoURL;
        }else{
            return htmlString;
        }
    }

    /**
     * Decodes the drawable and writes it as a PNG; the quality value has no effect for PNG. Errors
     * are logged, which can leave the file missing or partial.
     */
    private void copyResourceImageToFolder(Context context,int resourceId, File file) {
         Bitmap bp = BitmapFactory.decodeResource(
                 context.getResources(),
                 resourceId
         );
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each image referenced as `<img src="id"` into imagesDir under its decimal id and
     * points the src at "images/<id>". A src that is not a decimal integer is left as it is.
     */
    private static String processImagesPathForLocalPath(Context context,String htmlString, File imagesDir) {
        String[] imageTagsHTML = htmlString.split("<img src=\"");
        if(imageTagsHTML.length > 0){
            if(imagesDir.exists()){
                imagesDir.delete();
            }
            imagesDir.mkdirs();
        }
        String modifiedHTML = htmlString;
        for(int i= 1; i < imageTagsHTML.length; i++){
            String[] imageTagSplit = imageTagsHTML[i].split("\"");
            int idInt;
            try {
                idInt = Integer.parseInt(imageTagSplit[0]);
            } catch (NumberFormatException e) {
                continue;
            }
            // The top byte must be the image type. Bits 6–19 give the group and the low 6 bits the
            // position, e.g. low bits 0x1234 give group 0x48 and position 0x34, with source
            // <bundle>/images/00048/34.
            if(idInt >> 24 == DocumentId.DocumentType.dtImage.i){
                int fileGroup = (idInt & 0xfffc0) >> 6;
                int filePos = (idInt & 0x0000003f);
                String imagePath = pelsaTra_2.getInstance().component.bundleURL().getPath()+String.format("/images/%05x/%02x", fileGroup, filePos);

                File destFile =  new File(imagesDir, String.valueOf(idInt));
                copyResourceToTempFolder(context,destFile, imagePath);
                // This rewrites every occurrence of the id at once, so a later tag with the same
                // id copies the file again but finds nothing left to replace.
                modifiedHTML = modifiedHTML.replace("<img src=\""+idInt+"\"", "<img src=\"images/"+idInt+"\"");
            }
        }
        return modifiedHTML;
    }

    /**
     * Bundled components read the path through the asset manager, while others copy it as a file;
     * IOExceptions are logged and swallowed.
     */
    private static void copyResourceToTempFolder(Context context,File tempImageFile, String imagePath) {
        try {
            if(pelsaTra_2.getInstance().component.location() == ComponentLocation.ComponentLocationBundled){
                InputStream imagePathStream = context.getAssets().open(imagePath);
                FileOutputStream tempImageFileStream = new FileOutputStream(tempImageFile);
                ApplicationPDB.getInstance(context).saveFile(imagePathStream, tempImageFileStream);
            }else{
                FMSFile.copyFile(new File(imagePath), tempImageFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Display-side video handling: each video tag becomes a centred play icon linked as
     * video:<url>. A numeric video id becomes <bundle>/videos/vGGGGG/P.mov, a non-numeric src is
     * linked as it is, and numeric ids of other types leave the tag alone.
     */
    private String processHtmlContentForVideo(String htmlContent) {
        if(htmlContent.contains("<video ")){
            String[] webViewSplit = htmlContent.split("<video ");
            String modifiedString = htmlContent;
            for(int i = 1; i < webViewSplit.length; i++){
                String videoTag = getViewoHTMLTag("<video " +webViewSplit[i]);
                String videoUrl = getVideoUrl(videoTag);
                int idInt = -1;
                try {
                    idInt = Integer.parseInt(videoUrl);
                }catch (Exception e){
                }
                if(idInt != -1){
                    if(idInt >> 24 == DocumentId.DocumentType.dtVideo.i){
                        int fileGroup = (idInt & 0x00fffff0) >> 4;
                        int filePos = (idInt & 0x0000000f);
                        Uri fullUrl = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
                                pelsaTra_2.getInstance().component.bundleURL(), "videos"),
                                String.format("v%05x", fileGroup)), String.format("%x.mov", filePos));
                        videoUrl = fullUrl.toString();
                    }else{
                        videoUrl="";
                    }
                }
                if(videoUrl.length() > 0){
                    modifiedString = modifiedString.replace(videoTag,
                            "<center><a href='"+ "video:" + videoUrl+"'>" +
                                    "<img src=\"file:///android_res/drawable/video_play.png\"" +(pelsaTra_2.getInstance().isHiResImages ? extraScale(videoUrl.substring(7)) : "")+"/></a></center>");
                }
            }
            return modifiedString;
        }else{
            return htmlContent;
        }
    }

    /**
     * Display-side image handling: the text is split on "<img", and every img whose src is a
     * numeric image id is pointed at its bundle file.
     */
    private String processHtmlContentForImages(String htmlContent) {
        String[] imageSplit = htmlContent.split(Pattern.compile("<img").pattern());
        String modifiedString = htmlContent;
        for(int i = 1; i < imageSplit.length; i++){
            if(imageSplit[i].split("src=\"").length > 1) {
                // Takes the text between the first src=" after this <img and the next double
                // quote.
                String idString = imageSplit[i].split("src=\"")[1].split("\"")[0];
                int idInt = -1;
                try{
                    idInt = Integer.parseInt(idString);
                }catch(NumberFormatException e) {}

                // Uses the same type check and bit split as the export path, giving
                // <bundle>/images/GGGGG/PP.
                if(idInt != -1 && idInt >> 24 == DocumentId.DocumentType.dtImage.i){
                    int fileGroup = (idInt & 0xfffc0) >> 6;
                    int filePos = (idInt & 0x0000003f);
                    Uri fullUrl = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
                            pelsaTra_2.getInstance().component.bundleURL(), "images"),
                            String.format("%05x", fileGroup)), String.format("%02x", filePos));
                    // Adds class imageContent and, in hi-res mode, a width from extraScale; every
                    // copy of this src is rewritten at once.
                    modifiedString = modifiedString.replace("src=\"" + idInt + "\"", "class='imageContent' src=\"" + fullUrl.toString() + "\"" + (pelsaTra_2.getInstance().isHiResImages ? extraScale(fullUrl.toString().substring(7)) : ""));
                }
            }
        }
        return modifiedString;
    }

    /**
     * Returns a width attribute that caps an image at the screen width in density-independent
     * pixels, or an empty string. E.g. 1080 px at density 3.0 gives 360, so an 800 px image gets
     * width="360px". Only the bounds are decoded; if decoding fails, outWidth is -1 and nothing is
     * added.
     */
    private String extraScale(String imagePath){
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenWidth = (int) (metrics.widthPixels / metrics.density);
        int imageWidth;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        imageWidth = options.outWidth;
        if(imageWidth > screenWidth){
            return " width=\"" + screenWidth + "px\"";
        }
        return "";
    }

    /**
     * Same extraction as getTableHTMLTag, but for video tags.
     */
    private static String getViewoHTMLTag(String webPreviewHTML) {
        int startLink = webPreviewHTML.indexOf("<video ");
        int endLink = webPreviewHTML.indexOf("</video>");
        if(endLink == -1){
            endLink = webPreviewHTML.indexOf("/>") + "/>".length();
        }else{
            endLink += "</video>".length();
        }

        return webPreviewHTML.substring(startLink,endLink);
    }

    /**
     * Returns the text between the first src=" and the next double quote, so the tag must contain
     * a double-quoted src.
     */
    private static String getVideoUrl(String link) {
        String link2 = link.substring(link.indexOf("src=\"")+"src=\"".length());
        link2 = link2.substring(0, link2.indexOf("\""));
        return link2;
    }
}
