/*
 * Builds two HTML head fragments for the reader view: a script block wrapping a bundled JavaScript
 * asset, and a style block generated from component settings. Both strings are produced once in
 * the constructor and exposed as public fields for callers to insert into page markup. The CSS
 * takes its gradient colors and hyphenation mode from the component singleton at construction
 * time. Later changes to those settings are therefore not reflected in an existing instance.
 */
package pelsaTra.vReader;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.util.Stringer;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.IOException;
import java.io.InputStream;

public class ResourceCssJSConteiner {
    public String css;
    public String jscript;

    /**
     * Both fields are still null at this point, so both builders run on every construction.
     */
    public ResourceCssJSConteiner() {
        if (css == null || css.length() == 0)
            css = makeCSS();
        if (jscript == null || jscript.length() == 0)
            jscript = makeJS();
    }

    /**
     * Returns an empty string when the asset cannot be opened or read, so no empty script tag is
     * emitted.
     */
    protected String makeJS() {
        InputStream inputStream = null;
        Stringer stringer = null;
        try {
            inputStream = FMSApplication.appContext().getAssets().open("components/vReader/js/functions.js");
            stringer = Stringer.convert(inputStream, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (stringer == null)
            return "";
        return "<script type=\"text/javascript\">" + stringer.getBuilder().toString() + "</script>";
    }

    /**
     * The gradient runs from sectionGradientEnd on the left to sectionGradientStart on the right.
     */
    protected String makeCSS() {
        String gradientColor1 = pelsaTra_2.getInstance().sectionGradientEnd;
        String gradientColor2 = pelsaTra_2.getInstance().sectionGradientStart;

        // The value carries its own semicolon because it is appended directly before the next
        // property name.
        String hyphenation = "auto;";
        if (pelsaTra_2.getInstance().disableHyphenation()) {
            hyphenation = "manual;";
        }
        StringBuilder builder = new StringBuilder();
        // Nested ordered lists number as decimal, then lower-latin, then lower-roman. Table body
        // rows alternate grey and white, and the first cell of each row drops its left border.
        builder.append("<style type=\"text/css\">")
                .append(".bottomToLeftGradientLine").append("{")
                .append(" padding-left: 10px; padding-right: 10px;")
                .append("height: 3px;")
                .append("background-image: -webkit-gradient(linear, 0 0, 100% 0, from(").append(gradientColor1).append("), to(").append(gradientColor2).append("));")
                .append("}")

                .append("ul{padding-left:0.5em;margin-left:1em;}\n")
                .append("ol{padding-left:0.5em;margin-left:1em;}\n")
                .append("ol {list-style-type:decimal;}\n")
                .append("ol ol {list-style-type:lower-latin;}\n")
                .append("ol ol ol {list-style-type:lower-roman;}\n")
                .append("body{margin:0;padding:0;background-color:white;font-family:Helvetica;font-size:14px;").append("-webkit-hyphens:").append(hyphenation).append("hyphens:").append(hyphenation).append("-webkit-text-size-adjust: none;}\n")
                .append("table ").append("{font-family:Helvetica;font-size:14px;-webkit-text-size-adjust: none;border:1px solid black;border-collapse:collapse;}\n")
                .append("tfoot ").append("{font-family:Helvetica;font-size:12px;-webkit-text-size-adjust: none;}\n")
                .append("td").append("{border:0;border-left:1px solid #ccc; padding-left: 2px;padding-right: 2px;}\n")
                .append("tr").append("{vertical-align:top;}\n")
                .append("tbody tr:nth-child(odd)").append("{background:#eee;}\n")
                .append("tbody tr:nth-child(even)").append("{background:#fff;}\n")
                .append("thead td").append("{border-bottom: 1px solid black;border-left: 1px solid black;}\n")
                .append("td:nth-child(1)").append("{border-left: 0;}\n")

                .append("h1 ").append("{padding-top:11px;padding-bottom:11px; padding-left:8px; padding-right:8px; font-family: Helvetica; font-size:18px; margin:0; ")
                .append("}\n")
                .append("h2 ").append("{font-family:Helvetica;font-size:14px;display:inline;")
                .append("}\n")
                .append("</style>\n");
        return (builder.toString());
    }
}
