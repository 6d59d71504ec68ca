/*
 * Loads component categories from the bundled asset files/component-categories.json into one
 * static list, with one object per entry in its "categories" array, and hands out sorted or
 * filtered copies of that list. categoriesList(), searchFilterCategoriesList() and
 * fetchComponentCategoryWithIdentifier() each build the list on first use through
 * createCategoriesListFromJSON(), which fills every category through updateWithDictionary(). Each
 * category can also render its icon. generateImage copies the bundled PNG into the app's files
 * directory, scales it to the requested size and saves the result in the cache directory, keyed by
 * identifier and size. Later requests for that size decode the cached file instead.
 */
package com.zalnolin.mobl;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MOBLComponentCategory {

	//-----------------------------------------------------
	// Identifier
	//-----------------------------------------------------
	private String identifier;
	public String identifier()
	{
		return identifier;
	}
	
	//-----------------------------------------------------
	// Titles (Localized)
	//-----------------------------------------------------
	private String title;
	/**
	 * Holds the JSON "titles" object, which maps language codes to localized titles.
	 */
	private JSONObject titles;
	public String title()
	{
		// The language is read on every call, so a locale change is picked up. If titles is null
		// or has no key for the language, the exception is swallowed and the last stored title is
		// returned.
		Locale locale = FMSApplication.appContext().getResources().getConfiguration().locale;
		try {
			String lang = locale.getLanguage();
			title = titles.getString(lang);
		} catch (Exception e) {}
		return title;
	}
	
	
	//-----------------------------------------------------
	// Sort
	//-----------------------------------------------------
	private int sort;
	public Integer sort()
	{
		return sort;
	}
	
	//------------------------------------------------------
	// Usable For Search Filter
	//------------------------------------------------------
	private Boolean usableForSearchFilter;
	public Boolean usableForSearchFilter()
	{
		return usableForSearchFilter;
	}
	
	//------------------------------------------------------
	// Title Gradient Start/End
	//------------------------------------------------------
	private int titleGradientStart;
	public int titleGradientStart()
	{
		return titleGradientStart;
	}
	private int titleGradientEnd;
	public int titleGradientEnd()
	{
		return titleGradientEnd;
	}
	
	//------------------------------------------------------
	// Search Filter Sort
	//------------------------------------------------------
	private int searchFilterSort;
	public Integer searchFilterSort()
	{
		return searchFilterSort;
	}

	//------------------------------------------------------
	// Open Category Title Color
	//------------------------------------------------------
	private int openCategoryTitleColor;
	public int openCategoryTitleColor()
	{
		return openCategoryTitleColor;
	}
	
	//-----------------------------------------------------
	// Logic
	//-----------------------------------------------------
	public Boolean hasBeenRefreshed()
	{
		return hasBeenRefreshed;
	}
	/**
	 * Stays null until updateWithDictionary gets through every key, and only then becomes true.
	 */
	private Boolean hasBeenRefreshed;
	
	//------------------------------------------------
	// Singleton
	//------------------------------------------------
	private static ArrayList<MOBLComponentCategory> categoriesList;
	
	/**
	 * Returns an ordered array of all the categories
	 */
	public static ArrayList<MOBLComponentCategory> categoriesList()
	{
		// After a failed load the list is empty, not null, so the asset is not read again.
		if (null == categoriesList)
		{
			createCategoriesListFromJSON();
		}
		
		// Equal keys return 1 instead of 0, because a TreeSet drops an element that compares as 0
		// to one it already holds. The new element is placed after the older one, so ties keep
		// their JSON order. For example, two categories with sort 3 both appear, in file order.
		TreeSet<MOBLComponentCategory> set = new TreeSet<MOBLComponentCategory>(new Comparator<MOBLComponentCategory>() {

			@Override
			public int compare(MOBLComponentCategory left, MOBLComponentCategory right) {
				if (left.sort().intValue() == right.sort().intValue())
				{
					return 1;
				}
				else
				{
					return left.sort().compareTo(right.sort());
				}
			}
			
		});
		set.addAll(categoriesList);

		// Callers get a fresh list, so changing it does not change the shared categoriesList.
		ArrayList<MOBLComponentCategory> list = new ArrayList<MOBLComponentCategory>();
		Iterator<MOBLComponentCategory> iterator = set.iterator();
		while (iterator.hasNext())
		{
			MOBLComponentCategory category = iterator.next();
			list.add(category);
		}
		return list;
	}
	
	
	/**
	 * Returns the categories usable for the search filter, ordered by searchFilterSort
	 */
	public static ArrayList<MOBLComponentCategory> searchFilterCategoriesList()
	{
		if (null == categoriesList)
		{
			createCategoriesListFromJSON();
		}
		// Same tie rule as categoriesList, but ordered by the JSON "filterSort" value.
		TreeSet<MOBLComponentCategory> set = new TreeSet<MOBLComponentCategory>(new Comparator<MOBLComponentCategory>() {

			@Override
			public int compare(MOBLComponentCategory left, MOBLComponentCategory right) {
				if (left.searchFilterSort().intValue() == right.searchFilterSort().intValue())
				{
					return 1;
				}
				else
				{
					return left.searchFilterSort().compareTo(right.searchFilterSort());
				}
			}
			
		});
		set.addAll(categoriesList);
		
		ArrayList<MOBLComponentCategory> list = new ArrayList<MOBLComponentCategory>();
		Iterator<MOBLComponentCategory> iterator = set.iterator();
		while (iterator.hasNext())
		{
			MOBLComponentCategory category = iterator.next();
			// A category whose update stopped before usableForSearchFilter was set holds null
			// here; Boolean.TRUE.equals treats that as not usable, without unboxing.
			if (Boolean.TRUE.equals(category.usableForSearchFilter()))
			{
				list.add(category);
			}
		}
		return list;
	}
	
	/**
	 * The required keys are identifier, titles, a title for the current language, sort,
	 * usableForSearchFilter, both gradient colors and filterSort. The first missing key or
	 * unparsable color throws, and the exception is caught. Fields assigned before it keep their
	 * new values, later fields keep their old values, and hasBeenRefreshed is not set.
	 */
	public void updateWithDictionary(JSONObject dictionary)
	{
		try
		{
			identifier = dictionary.getString("identifier");
			titles = dictionary.getJSONObject("titles");
			Locale locale = FMSApplication.appContext().getResources().getConfiguration().locale;
			String lang = locale.getLanguage();
			title = titles.getString(lang);
			sort = dictionary.getInt("sort");
			usableForSearchFilter = dictionary.getBoolean("usableForSearchFilter");
			// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
			// IllegalArgumentException for anything it cannot parse.
			titleGradientStart = Color.parseColor(dictionary.getString("titleGradientStart"));
			titleGradientEnd = Color.parseColor(dictionary.getString("titleGradientEnd"));
			// This is the only optional key; when it is absent the color falls back to "#FF0000".
			openCategoryTitleColor = Color.parseColor(dictionary.optString("openCategoryTitleColor", "#FF0000"));
			searchFilterSort = dictionary.getInt("filterSort");
			hasBeenRefreshed = true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	//------------------------------------------------------
	// Manage Original Icon
	//------------------------------------------------------
	private String pathForOriginalIcon()
	{
		// The asset files/<identifier>.png is copied into the files directory only when no copy
		// exists yet. The path is returned even if the copy failed, in which case decoding that
		// path later gives null.
		Context context = FMSApplication.appContext();
		File topDir = context.getFilesDir();
		String filename = identifier + ".png";
		File file = new File(topDir, filename);
		if (!file.exists())
		{
			try
			{
				String assetPath = "files/" + filename;
				AssetManager assets = context.getAssets();
				InputStream istr = assets.open(assetPath);
				byte[] buffer = new byte[istr.available()];
				int result = istr.read(buffer);
				istr.close();
				
				FileOutputStream ostr = new FileOutputStream(file);
				ostr.write(buffer);
				ostr.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return file.getAbsolutePath();
	}
	/**
	 * Builds <cacheDir>/<identifier>/<width>x<height>.category.bitmap, for example
	 * 58x58.category.bitmap. The directory is created here, so callers can open an output stream
	 * on the path right away.
	 */
	private String pathForCachedIcon(int width, int height)
	{
		Context applicationContext = FMSApplication.appContext();
		File topDir = applicationContext.getCacheDir();
		File thisDir = new File(topDir, identifier);
		String name = String.format("%dx%d.category.bitmap", width, height);
		if (!thisDir.exists())
		{
			thisDir.mkdirs();
		}
		File file = new File(thisDir, name);
		return file.getAbsolutePath();
	}
	
	
	public interface ImageGenerationCallback
	{
		public void run(Bitmap image);
	}
	
	/**
	 * The original is stretched to exactly width by height, so its aspect ratio is not kept, and
	 * then written as PNG. PNG is lossless, so the quality argument 0 has no effect. If decoding
	 * gives null, createScaledBitmap throws, the exception is caught, nothing is cached and null
	 * is returned.
	 */
	private Bitmap generateImage(int width, int height)
	{
		Options options = new BitmapFactory.Options();
		options.outHeight = height;
		options.outWidth = width;
		String path = pathForOriginalIcon();
		Bitmap image = BitmapFactory.decodeFile(path, options);
		try
		{
			image = Bitmap.createScaledBitmap(image, width, height, true);
			FileOutputStream ostream = new FileOutputStream(pathForCachedIcon(width, height));
			image.compress(Bitmap.CompressFormat.PNG, 0, ostream);
			ostream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return image;
	}
	
	
	/**
	 * The callback runs on the caller's thread before this method returns; nothing here is
	 * asynchronous. A cache hit decodes the stored file; a miss generates the image and caches it.
	 * A null callback still does the work.
	 */
	public void generateImage(int width, int height, ImageGenerationCallback callback)
	{
		Bitmap image;
		String cachedImagePath = pathForCachedIcon(width, height);
		File file = new File(cachedImagePath);
		if (file.exists())
		{
			Options options = new BitmapFactory.Options();
			image = BitmapFactory.decodeFile(cachedImagePath, options);
			if (null != callback)
			{
				callback.run(image);
			}
		}
		else
		{
			image = generateImage(width, height);
			if (null != callback)
			{
				callback.run(image);
			}
		}
	}
	
	/**
	 * Reads the whole stream as UTF-8 in 1024-character chunks. A null stream gives an empty
	 * string. The caller owns the stream and closes it.
	 */
	private static String getJSONFromInputStream(InputStream stream) throws IOException
	{
		String json = "";
		if (null != stream)
		{
			Reader reader = new InputStreamReader(stream, "utf-8");
			StringWriter writer = new StringWriter();
			char[] buffer = new char[1024];
			int result = 0;
			while ((result = reader.read(buffer)) > 0)
			{
				writer.write(buffer, 0, result);
			}
			json = writer.toString();
		}
		return json;
	}
	
	
	/**
	 * A linear scan of the unsorted list, in JSON order. It returns the first category whose
	 * identifier matches, or null if none does.
	 */
	public static MOBLComponentCategory fetchComponentCategoryWithIdentifier(String identifier)
	{
		if (null == categoriesList)
		{
			createCategoriesListFromJSON();
		}
		
		Iterator<MOBLComponentCategory> iter = categoriesList.iterator();
		while (iter.hasNext())
		{
			MOBLComponentCategory category = iter.next();
			if (category.identifier.equals(identifier))
			{
				return category;
			}
		}
		return null;
	}
	
	/**
	 * The list is replaced before parsing, so an exception leaves it empty or partly filled.
	 * Categories whose updateWithDictionary failed are still added. Calling this again reloads the
	 * file.
	 */
	public static void createCategoriesListFromJSON()
	{
		categoriesList = new ArrayList<MOBLComponentCategory>();
		try {
			Uri url = Uri.parse("file:///android_asset/files/component-categories.json");
			try (InputStream stream = MOBL.inputStreamForURL(url))
			{
				String json = getJSONFromInputStream(stream);
				JSONObject rootDictionary = new JSONObject(json);
				JSONArray categoryDictionaries = rootDictionary.getJSONArray("categories");
				for (int i = 0; i < categoryDictionaries.length(); i++)
				{
					JSONObject dictionary = categoryDictionaries.getJSONObject(i);
					MOBLComponentCategory category = new MOBLComponentCategory();
					category.updateWithDictionary(dictionary);
					categoriesList.add(category);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
