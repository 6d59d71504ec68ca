/*
 * Describes one downloadable publication issue and supplies orderings for lists of issues and of
 * cover keys. Each issue is identified by the hash of its URL, and that identifier, joined with
 * the issue folder path, names the cover image and property file stored beside it. The public
 * constructor fills only URL, path, title and identifier; the other fields keep their defaults
 * until set.
 */
package com.zalnolin.jreader.controls;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

/**
 * This class contains comparators and information about issue
 *
 */
public class JRIssue
{
    /**
     * Comparator by volume, issue number, sort order, date and title
     */
    public static Comparator<JRIssue> COMPARATOR = new Comparator<JRIssue>() {
        // Orders newest first: higher volume, then higher issue number, come first; ties fall to
        // ascending sortOrder, then later date first, then title alphabetically. Example:
        // comparing volume 2 with volume 3 returns 1, so volume 3 sorts ahead. date must be
        // non-null whenever volume, issue and sortOrder all tie.
        public int compare(JRIssue arg0, JRIssue arg1) {
            if (arg0.volumeNumber != arg1.volumeNumber) {
                return (arg0.volumeNumber < arg1.volumeNumber ? 1 : -1);
            }
            else if (arg0.issueNumber != arg1.issueNumber) {
                return (arg0.issueNumber < arg1.issueNumber ? 1 : -1);
            }
            else if (arg0.sortOrder != arg1.sortOrder) {
                return (arg0.sortOrder > arg1.sortOrder ? 1 : -1);
            }
            else {
                if (arg0.date.compareTo(arg1.date) != 0)
                {
                    return arg1.date.compareTo(arg0.date);

                }
                else
                {
                    if(!arg0.title.equals(arg1.title))
                    {
                        return arg0.title.compareTo(arg1.title);
                    }
                    else
                    {
                        return 0;
                    }
                }
            }
        }
    };

    /**
     * Comparator by Volume.issue
     */
    public static Comparator<String> ComparatorCover = new Comparator<String>() {
        // Keys must have the form volume.issue with integers on both sides of the dot, otherwise
        // parsing throws. Higher volume sorts first, then higher issue: comparing 2.5 with 3.1
        // returns 1, placing 3.1 ahead.
        public int compare(String arg0, String arg1)
        {
            if (Integer.parseInt(arg0.split("\\.")[0]) == Integer.parseInt(arg1.split("\\.")[0]))
            {
                if (Integer.parseInt(arg0.split("\\.")[1]) == Integer.parseInt(arg1.split("\\.")[1]))
                {
                    return 0;
                }
                if (Integer.valueOf(arg1.split("\\.")[1]) > Integer.valueOf(arg0.split("\\.")[1]))
                {
                    return 1;
                }
                else
                {
                    return -1;
                }
            }
            if (Integer.valueOf(arg1.split("\\.")[0]) > Integer.valueOf(arg0.split("\\.")[0]))
            {
                return 1;
            }
            else
            {
                return -1;
            }
        }
    };

    /**
     * Default Comparator
     */
    public static Comparator<String> ComparatorNOTCHANGE = new Comparator<String>() {
        /**
         *  do not need changing
         */
        public int compare(String arg0, String arg1)
        {
            return 1;
        }
    };
    protected String uniqueid;
    protected String title;
    protected String issuePath;
    protected String issueUrl;
    protected Date date;
    protected int volumeNumber;
    protected int issueNumber;
    protected int sortOrder;
    protected float downloadSize;
    protected String description;
    protected String blurb;
    /**
     * Pattern handed to Android DateFormat.format by the list adapter: full month name and
     * four-digit year.
     */
    protected String dateFormat= "MMMM yyyy"; 

    protected JRIssue()
    {
        super();
    }

    /**
     * Constructor for JR Issue
     */
    public JRIssue(String url, String path,String name)
    {
        super();

        issuePath=path;
        issueUrl=url;
        title=name;
        // url must be non-null; its hashCode can be negative, so the identifier may start with a
        // minus sign, and two URLs with equal hashes get the same identifier, cover and property
        // file.
        uniqueid=String.valueOf(url.hashCode());
    }

    /**
     * @return the volumeNumber
     */
    public int getVolumeNumber() {
        return volumeNumber;
    }

    /**
     * @return the issueNumber
     */
    public int getIssueNumber() {
        return issueNumber;
    }

    /**
     * @return the issueUrl
     */
    public String getIssueUrl() {
        return issueUrl;
    }
    /**
     * @return the date format
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * @return the uniqueid
     */
    public String getUniqueid() {
        return uniqueid;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * @return the issuePath
     */
    public String getIssuePath() {
        return issuePath;
    }

    /**
     * @param issuePath the issuePath to set
     */
    public void setIssuePath(String issuePath) {
        this.issuePath = issuePath;
    }

    /**
     * @return the downloadSize
     */
    public float getDownloadSize() {
        return downloadSize;
    }

    /**
     * @return the blurb
     */
    public String getBlurb() {
        return blurb;
    }

    /**
     * @param blurb the blurb to set
     */
    public void setBlurb(String blurb) {
        this.blurb = blurb;
    }

    /**
     * @return the cover
     */
    public File getCover() {
        // The cover is expected at <issuePath>/<uniqueid>.png; the File is only built, never
        // checked for existence.
        return new File(issuePath,uniqueid+".png");
    }

    /**
     * Get path to property file
     */
    public String getPathToProperty()
    {
        // Same naming scheme as getCover, with an xml extension and a literal slash separator.
        return issuePath+"/"+uniqueid+".xml";
    }

    /**
     * @return the sortOrder
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * @param sortOrder the sortOrder to set
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
