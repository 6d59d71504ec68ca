/*
 * Finds the bitmap that best fits a component's icon inside the component's bundle, picking
 * filenames by icon scheme, point size, purpose, product name and screen density.
 * imageWithBestMatchForSize tries scheme-specific names through imageWithFilename, which opens
 * each name under the bundle URL and returns null when nothing can be decoded. If those give
 * nothing, it works through a fixed, ordered list of fallback names. The product name set by
 * setAppearanceOptions is static and shared by all instances. gridIconEffect() reads config.plist
 * once and keeps the result for the life of the process.
 */
package com.zalnolin.mobl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MOBLComponentIcon {

	static final String ComponentIconOptionProductName = "ComponentIconOptionProductName";

	/**
	 * Product is replaced only when the key is present. Because the field is static, the change
	 * affects every instance. options must be non-null.
	 */
	void setAppearanceOptions(Map<String, String> options)
	{
		if (options.containsKey(ComponentIconOptionProductName))
		{
			Product = options.get(ComponentIconOptionProductName);
		}
	}
	
	/**
	 * Scheme 1 uses the purpose to choose filename families, and scheme 2 uses it to choose a base
	 * name.
	 */
	public enum ComponentIconPurpose
	{
		ComponentIconPurposeGrid,
		ComponentIconPurposeSearchResult,
		ComponentIconPurposeBookmark,
		ComponentIconPurposeOther,
	};

	/**
	 * These act as size thresholds: up to 29 points counts as search size, up to 57 as phone grid
	 * and up to 90 as pad grid; anything larger is a large icon.
	 */
	public static final float kiPhoneGridIconSize = 57.0f;			// points
	public static final float kiPadGridIconSize  = 90.0f;			// points
	public static final float kSearchIconSize = 29.0f;				// points
	
	//-----------------------------------
	// Properties
	//-----------------------------------
	private int iconScheme;
	private static String Product;
	private Uri bundleURL;
	private HashMap iconFilenames;
	private HashMap cachedImages;

	//-----------------------------------
	// Ctor
	//-----------------------------------
	public MOBLComponentIcon(Uri bundleURL, int iconScheme)
	{
		this.bundleURL = bundleURL;
		this.iconScheme = iconScheme;
		cachedImages = new HashMap();
	}

	//-----------------------------------
	// Get bitmap from the bundle
	//-----------------------------------
	private Bitmap imageWithFilename(String filename)
	{
		// Any exception while opening or decoding is swallowed, and decodeStream itself returns
		// null for undecodable data. A null result therefore just means "try the next name" to
		// every caller.
		Bitmap image = null;
		Uri url = Uri.withAppendedPath(bundleURL, filename);
		try (InputStream istream = MOBL.inputStreamForURL(url))
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			image = BitmapFactory.decodeStream(istream, null, options);			
		} 
		catch (Exception e)
		{
			// If we didn't find it, return null
		}
		return image;
	}
	
 	private Bitmap findIconFromFallbacksForProduct(String product)
 	{
 		String[] patterns = {
 			"largeicon-%s@2x.png",
 			"largeicon-%s.png",
 			"icon-%s@2x~ipad.png",
 			"icon-%s@2x~iphone.png",
 			"icon-%s~ipad.png",
 			"searchicon-%s@2x.png",
 			"icon-%s~iphone.png",
 			"searchicon-%s.png",
 			"Icon.%s@2x~ipad.png",
 			"icon.%s@2x~ipad.png",
 			"Icon.%s@2x.png",
 			"icon.%s@2x.png",
 			"Icon.%s~ipad.png",
 			"icon.%s~ipad.png",
 			"Icon.%s.png",
 			"icon.%s.png",
 			"Icon@2x~ipad.png",
 			"icon@2x~ipad.png",
 			"Icon@2x.png",
 			"icon@2x.png",
 			"Icon~ipad.png",
 			"icon~ipad.png",
 			"Icon.png",
 			"icon.png"
 		};

 		Bitmap image = null;
 		for (String pattern : patterns)
 		{
 			String filename = String.format(pattern, product);
 			Log.d(FMSApplication.APP_LOG_TAG, "Looking for icon file with name " + filename);
 			image = imageWithFilename(filename);
 			
 			if (null != image)
 			{
 				Log.d(FMSApplication.APP_LOG_TAG, "Using icon with name " + filename);
 				break;
 			}
 		}
 		return image;
 	}


    /**
     * Scheme 0 chooses names by size alone, scheme 1 by purpose and then size, and other schemes
     * load nothing here. Every path falls back to findIconFromFallbacksForProduct when no image
     * was found.
     */
    public Bitmap imageWithBestMatchForSize(float pointSize, ComponentIconPurpose purpose, String product)
    {
        // Densities of 1 or below use no suffix. Above 1, the density is rounded up, e.g.
        // density 1.5 gives "@2x".
        double scale = MOBL.screenDensity();
        String scaleStr = "";
        if (scale > 1)
        {
            scaleStr = String.format("@%.0fx", Math.ceil(scale));
        }
        
        Bitmap image = null;
        switch (iconScheme)
        {
            case 0:
            {
                if (pointSize <= kSearchIconSize)
                {
                	image = imageWithFilename(String.format("Icon-small.%s%s.png", product, scaleStr));
                    if (null == image)
                    {
                    	image = imageWithFilename(String.format("icon-small.%s%s.png", product, scaleStr));
                    }
                    if (null == image)
                    {
                    	image = imageWithFilename(String.format("Icon-small%s.png", scaleStr));
                    }
                    if (null == image)
                    {
                    	image = imageWithFilename(String.format("icon-small%s.png", scaleStr));
                    }
                    if (null == image)
                    {
                    	image = imageWithFilename(String.format("Icon.%s.png", product));
                    }
                    if(null == image)
                    {
                    	image = imageWithFilename(String.format("icon.%s.png", product));
                    }
                    if (null == image)
                    {
                    	image = imageWithFilename("Icon.png");
                    }
                    if (null == image)
                    {
                    	image = imageWithFilename("icon.png");
                    }
                }
                else if (pointSize <= kiPhoneGridIconSize)
                {
                	// Sizes above 29 and up to 57 points try only scaled names, first with the
                	// product and then generic.
                	image = imageWithFilename(String.format("Icon.%s%s.png", product, scaleStr));
                	if (null == image)
                	{
                		image = imageWithFilename(String.format("icon.%s%s.png", product, scaleStr));
                	}
                	if (null == image)
                	{
                		image = imageWithFilename(String.format("Icon%s.png", scaleStr));
                	}
                	if (null == image)
                	{
                		image = imageWithFilename(String.format("icon%s.png", scaleStr));
                	}
                }
                else
                {
                	// large icon
                	image = imageWithFilename(String.format("Icon.%s%s~ipad.png", product, scaleStr));
                	// Sizes above 57 points use ~ipad names only, with the product first and then
                	// generic, each in both capitalizations.
                	if (null == image)
                	{
                		image = imageWithFilename(String.format("icon.%s%s~ipad.png", product, scaleStr));
                	}
                	if (null == image)
                	{
                		image = imageWithFilename(String.format("Icon%s~ipad.png", scaleStr));
                	}
                	if (null == image)
                	{
                		image = imageWithFilename(String.format("icon%s~ipad.png", scaleStr));
                	}
                }
                break;
            }

            case 1:
            {
                // Grid, Bookmark and Other share one size rule: up to 57 points uses ~iphone, up
                // to 90 uses ~ipad, and larger sizes try largeicon and then ~ipad. Search results
                // ignore size and try searchicon, scaled and then unscaled.
                switch (purpose)
                {
                    case ComponentIconPurposeGrid:
                    case ComponentIconPurposeBookmark:
                    case ComponentIconPurposeOther:
                    {
                        if (pointSize <= kiPhoneGridIconSize)
                        {
                        	image = imageWithFilename(String.format("icon-%s%s~iphone.png", product, scaleStr));
                        }
                        else if (pointSize <= kiPadGridIconSize)
                        {
                        	image = imageWithFilename(String.format("icon-%s%s~ipad.png", product, scaleStr));
                        }
                        else
                        {
                        	image = imageWithFilename(String.format("largeicon-%s%s.png", product, scaleStr));
                            if (null == image)
                            {
                            	image = imageWithFilename(String.format("icon-%s%s~ipad.png", product, scaleStr));
                            }
                        }
                        break;
                    }
                    case ComponentIconPurposeSearchResult:
                    {
                    	image = imageWithFilename(String.format("searchicon-%s%s.png", product, scaleStr));
                        if (null == image)
                        {
                        	image = imageWithFilename(String.format("searchicon-%s.png", product));
                        }
                        break;
                    }
					default:
						break;
					
                }
                // Whatever the purpose, a miss tries largeicon, scaled and then unscaled, before
                // the general fallback list.
                if (null == image)
                {
                	image = imageWithFilename(String.format("largeicon-%s%s.png", product, scaleStr));
                	if (null == image)
                	{
                		image = imageWithFilename(String.format("largeicon-%s.png", product));
                	}
                }
                break;
            }

            case 2:
            {
	            String baseFileName;
	            // The purpose maps to a base name. For example, Grid with product "lite" gives
	            // GridIcon-lite.
	            switch (purpose)
	            {
	                case ComponentIconPurposeGrid:
	                    baseFileName = "GridIcon";
	                    break;
	                case ComponentIconPurposeSearchResult:
	                    baseFileName = "SearchIcon";
	                    break;
	                case ComponentIconPurposeOther:
	                    baseFileName = "LargeIcon";
	                    break;
	                case ComponentIconPurposeBookmark:
	                    baseFileName = "BookmarkIcon";
	                    break;
	                default:
	                	baseFileName = null;
	            }
	            String productIconName = baseFileName + "-" + product;
	            break;
            }
            default:
            {
            	break;
            }
        }
        // Reached with null when the scheme-specific names gave nothing, or when the scheme is
        // neither 0 nor 1.
        if (null == image)
        {
        	image = findIconFromFallbacksForProduct(product);
        }
        return image;
    }
    /**
     * IconEffectUnknown means config.plist has not been read yet.
     */
    private static IconEffects gridIconEffect = IconEffects.IconEffectUnknown;
    public static IconEffects gridIconEffect()
    {
        if (gridIconEffect== IconEffects.IconEffectUnknown)
        {
        	try
        	{
	            // The value is set to None before reading. A missing file, a parse error or a
	            // missing key then leaves None cached, and the plist is never read again.
	            gridIconEffect = IconEffects.IconEffectNone;
	            Uri url = Uri.parse("file:///android_asset/files/config.plist");
	            try (InputStream stream = MOBL.inputStreamForURL(url))
	            {
	            	Dict dictionary = (Dict) PListFile.PList(stream).getRootElement();
	            	PListObject effect = dictionary.getConfigurationObject("grid/iconGradientEffect");
	                // Only a plist string is interpreted, and the match is case-sensitive:
	                // "standard" gives Standard, "gloss" gives Gloss, and any other value gives
	                // None.
	                if (effect instanceof com.zalnolin.fmslib.xml.plist.domain.String)
	                {
	                	String value = ((com.zalnolin.fmslib.xml.plist.domain.String) effect).getValue();
	                	if (value.equals("standard"))
	                	{
	                		gridIconEffect = IconEffects.IconEffectStandard;
	                	}
	                	else if (value.equals("gloss"))
	                	{
	                		gridIconEffect = IconEffects.IconEffectGloss;
	                	}
	                	else
	                	{
	                		gridIconEffect = IconEffects.IconEffectNone;
	                	}
	                }
	            }

	        }
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }
        return gridIconEffect;
    }
    


    /**
     * Unknown only marks "not yet read"; gridIconEffect() itself returns only None, Standard or
     * Gloss.
     */
    public enum IconEffects
	{
		IconEffectUnknown,
		IconEffectNone,
		IconEffectGradient,
		IconEffectGloss,
		IconEffectStandard,
		IconEffectLast,
	};
}
