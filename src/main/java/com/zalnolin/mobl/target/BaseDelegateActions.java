package com.zalnolin.mobl.target;

import android.content.Context;

import com.zalnolin.fmslib.xml.plist.PListXMLHandler;
import com.zalnolin.fmslib.xml.plist.PListXMLParser;
import com.zalnolin.fmslib.xml.plist.domain.PList;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;
import com.zalnolin.mobl.target.config.BuildMode;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.target.config.WebServer;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import org.zalvatec.absmodel.target.AbsDelegateActions;

/**
 * Target-side actions that forward to the BaseTargetFactory singleton or to ConfigFactory and keep
 * no state of their own.
 */
public class BaseDelegateActions extends AbsDelegateActions {
	
	public BaseDelegateActions() {
		super();	
	}	

	/** convert xml to plist */
	public PList getPlistObject(String xml) {
		// The handler has to be set before parse, because the result is read back from that same
		// handler afterwards.
		PListXMLParser parser = new PListXMLParser();
		parser.setHandler(new PListXMLHandler());
		parser.parse(xml);
		PListXMLHandler xmlHandler = (PListXMLHandler) parser.getHandler();
		return xmlHandler.getPlist();

	}

	public PList getPlistObject(InputStream stream) {
		PListXMLParser parser = new PListXMLParser();
		parser.setHandler(new PListXMLHandler());
		// If parsing the stream fails, the exception is only printed and the caller gets whatever
		// the handler had built up to that point.
		try {
			parser.parse(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PListXMLHandler xmlHandler = (PListXMLHandler) parser.getHandler();
		return xmlHandler.getPlist();
	}


	/** get the path to comopnent */
	public String getComponenFilePath() {
		return BaseTargetFactory.getInstance().storageFactory.getComponenFilePath().getAbsolutePath();
	}
	
	/** passes the search start on to the configured search start configurator, if any */
	public void onSearchStart(Context context){
		// The configurator is optional; when none is set, starting a search does nothing here.
		if(BaseTargetFactory.getInstance().getTargetSearchStartConfigurator() != null){
			BaseTargetFactory.getInstance().getTargetSearchStartConfigurator().onSearchStart(context);
		}
	}

	public File getSDCardAbsolutePathEnviromentTemp() {
		return  BaseTargetFactory.getInstance().storageFactory.getBaseAppsTempFolder();
	}

	public File getSDCardAbsolutePathEnviromentCache() {
		return BaseTargetFactory.getInstance().storageFactory.getBaseAppsCacheFolder();
	}

	/**
	 * Replaces the READER_VERSION value that BaseTargetConfig read from resources at start-up.
	 */
	public  void setVreaderVersion(Integer versionVreader){
		BaseTargetFactory.getInstance().getTargetConfig().setvReaderVersion(versionVreader);
	}

	public  String getBrandName(){
		return BaseTargetFactory.getInstance().getTargetConfig().getBrandName();
	}

	public String getApplicationName() {
		return BaseTargetFactory.getInstance().getTargetConfig().getApplicationName();
	}
	
	/**
	 * The width is computed on the first call and cached in BaseTargetConfig, so the context
	 * passed on later calls has no effect.
	 */
	public  int getWidthIcon(Context context){
		return BaseTargetFactory.getInstance().getTargetConfig().getWidthIcon(context);
	}

	public Locale getCurrentLocale() {
		return BaseTargetFactory.getInstance().localeManager.getLocale();
	}

	/**
	 * Returns null when no web server is configured under compname, otherwise the URL of its
	 * currently active server.
	 */
	public String getComponentActiveUrl(Context context,String compname) {
		WebServer server =	ConfigFactory.getInstance(context).getWebServerVectorByName(compname);
		if (server != null) {
			return server.getActiveServer().getUrl();
		}
		return null;
	}

	public PListObject getComponentTargetProperty(Context context,String compname) {
		return  ConfigFactory.getInstance(context).getPlistComponentObject(compname);
	}
	

	/**returning true if the application is in DEBUG mode*/
	public boolean isDebugVersion(Context context) {
		// True only for BuildMode.DEBUG; every other build mode gives false.
		return ConfigFactory.getInstance(context).getBuildModeState()==BuildMode.DEBUG;
	}
	
	/**returning an int which is signing on the State of the NewsOnDemand*/
	public  int getNewsOnDemand(Context context) {
		return ConfigFactory.getInstance(context).getNewsOnDemand();
	}
	
	/**is return to jReader the kind of the library*/
	public int getjReaderMultiIssueLibrary(Context context){
	return ConfigFactory.getInstance(context).getjReaderMultiIssueLibrary();
	}
	 /** returning a boolean about the UI for tablet */
	public  boolean alwaysUseOldTabletUI(Context context){
		return ConfigFactory.getInstance(context).alwaysUseOldTabletUI();
	};

	/** returning a boolean which is signing in the vReader section that the section should be in old style */
	public  boolean isVreaderSectionOldStyle(Context context){
		return ConfigFactory.getInstance(context).isVreaderSectionOldStyle();
	}
	
	/**returning a boolean value which is signing if hyphenation "-" should be disable*/
	public  boolean disableVreaderHyphenation(Context context){
		return ConfigFactory.getInstance(context).disableVreaderHyphenation();
	}

	public  boolean isTargetLauncherImplementVreader() {
		return BaseTargetFactory.getInstance().getDelegatLauncherConfig().isTargetLauncherImplementVreader();
	}

	/**return the server mode state*/
	public String getServerModeState(Context context){
		return ConfigFactory.getInstance(context).getServerModeState();
	}

}
