/*
 * Renders the result of a calculator function as HTML in a web view. The constructor reads the
 * function id and parameter descriptors from the document, and attachSubjects then links each
 * referenced input controller and registers this object as its observer. On each notification,
 * subjectChanged collects the inputs into CalculatorParams, runs CalculatorEngine, wraps the
 * returned markup in a styled page and loads it, while getSabject builds the same markup as a
 * string. Taps on links in the rendered page go to video playback, to this web view, or to another
 * document.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.Vector;

import pelsaTra.iface.vReader.CalculatorEngine;
import pelsaTra.iface.vReader.CalculatorParams;
import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class OutputController extends AbstractController implements OutputListener {
	private Vector<InputController> paramControls_;
	private VR2CalculatorDocument.Outputbox controlOutput;	
	private int function_ ; 
	private int numParams_;
	/**
	 * One descriptor per function argument; its type_ and property_ choose which field of the
	 * matching input controller is read.
	 */
	private VR2CalculatorDocument.Outputbox.Param[] params_;
	
	
	
	/**
	 * Decides what a tapped link in the output does; returning true stops the web view from
	 * loading the URL itself.
	 */
	private class DocumentWebViewClient extends WebViewClient {		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			Log.v(FMSApplication.APP_LOG_TAG, "shouldOverrideUrlLoading: " + url);
			
			if (url.startsWith("video:")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The video: prefix is removed and the rest is offered to any video player through
				// a chooser, so video:file.mp4 becomes file.mp4.
				Uri uri = Uri.parse(url.replace("video:", ""));
				i.setDataAndType(uri, "video/*");
				view.getContext().startActivity(Intent.createChooser(i, "Video view"));
				return true;
			}

		
			// tel and mailto links are swallowed with no action, while http and https links load
			// inside this web view.
			if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("http:") || url.startsWith("https:")) {	
							
				if (url.startsWith("http:") || url.startsWith("https:"))
					view.loadUrl(url);
				
				return true;	
			}
			// Any other URL names a document, with the part before '#' as the document and the
			// part after as the fragment, so 42#top gives id 42 and fragment top.
			String[] urlParts = url.split("#");
			String fragment = "";
			String urlPart = "";
			if(urlParts.length > 1)
				fragment = new String(urlParts[1]);
			urlPart = url.split("#")[0];
			int mDocID= -1;
			try {
				mDocID = Integer.parseInt(urlPart);
			}
			catch (Exception e) 
			{
				mDocID = -1;
			}
						
			// A part that is not a number is treated as a document name; a numeric part opens the
			// document by id.
			if (mDocID == -1)
				pelsaTra_2.getInstance().navigateToDocument(urlPart, fragment, null);
			else {
				DocumentId documentId = new DocumentId(mDocID);
				pelsaTra_2.getInstance().launchDocumentWithId(documentId, fragment);
			}
			
			return true;
			
		}
	}
	
	public OutputController(Activity context, VR2CalculatorDocument.Control pEntity, iCalculatorBuildListener l) { 
		super(context, pEntity);
				
		view = new ControlView(context, new CalculatorWebView(context, pEntity, l),l);
		
		 controlOutput = (VR2CalculatorDocument.Outputbox) pEntity;
		 
		 function_ = controlOutput.GetFunction(); 
		 numParams_ = controlOutput.GetParamCount();
		 
		  params_ = new VR2CalculatorDocument.Outputbox.Param[numParams_];
		    for (int i = 0; i < numParams_; i++)
		        params_[i] = controlOutput.GetParam(i);

		    isOutput = true;
		    
		 ((CalculatorWebView)view.view).view.setOnTouchListener(new View.OnTouchListener() {
			    float startX=0;
			    float startY=0;
				
		        public boolean onTouch(View v, MotionEvent event) {
		        	if(event.getAction()==MotionEvent.ACTION_DOWN)
		        	 {
		        		startX=event.getX(); 
		        		startY=event.getY();
		        	 }
		         
			           if(event.getAction()==MotionEvent.ACTION_UP)
			            {
			            	float endX=event.getX(); 
			        		float endY=event.getY(); 
			        		// Distance moved along each axis between press and release; under 10
			        		// pixels on both axes counts as a tap, so a move of 4 by 12 does not.
			        		float x=Math.abs(startX-endX);
			        		float y=Math.abs(startY-endY);
			        		
			        		// Treat a touch that barely moved as a tap
			        		if(x<10 && y<10)
			        		{
			        			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				        		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 2);
				        		
				        		l.updateControls();
				        		subjectChanged();
			        		}
			            }
		            
		 
		        return false;
		        }
		       });
		    
	}
	
	
	/**
	 * Must run before subjectChanged or getSabject, which read paramControls_ created here.
	 * Controllers are looked up by each parameter's page and control index, and only input
	 * controllers are kept and observed; addObserver ignores a repeat registration.
	 */
	public void attachSubjects(Activity context, iCalculatorBuildListener l){
		 
		paramControls_ =  new Vector<InputController>();
	    for (int i = 0; i < numParams_; i++)
	    {
	    	
	        AbstractController controller = l.controlAtIndexOnPage(params_[i].control_, params_[i].page_);
	        if (controller.isInput)
	        {
	        	InputController input = (InputController)controller;
	        	input.addObserver(this);
	        	paramControls_.add(input);
	        }
	    }
	    
	}
	
	public void subjectChanged()
	{
		
	    // Built fresh on every change and filled by position, with parameter i taken from the i-th
	    // kept input controller.
	    CalculatorParams params = new CalculatorParams(numParams_);
	    
	    for (int i = 0; i < numParams_; i++)
	    {
	        InputController controller = paramControls_.get(i);
	        
	        //If not all controllers are valid, we're not ready yet. 
	        if (!controller.valid_) return;
	        
	        // An ImprovEditBoxController is matched by exact class before the type rules: a bool
	        // parameter gets its empty_ flag and any other type gets its value_.
	        if (controller.getClass().equals(ImprovEditBoxController.class))
	        {
	        	ImprovEditBoxController c = (ImprovEditBoxController)controller;
	        	if (params_[i].type_ == 1 )
	        		params.setParam(i, new Boolean(c.empty_));
		        else params.setParam(i, c.value_);
	        }
	        
	        //Type is number.
	        else if (params_[i].type_ == 0)
	        {
	            // property_ 0 passes the plain value and 2 passes the coefficient; any other
	            // property leaves the slot unset.
	            if (params_[i].property_ == 0)
	            {
	                NumericController c = (NumericController)controller;
	                params.setParam(i, new Double(c.value_));
	            }

	            else if (params_[i].property_ == 2)
	            {

	                NumericWithCoeffController c = (NumericWithCoeffController)controller;
	                params.setParam(i, new Double(c.coefficient_));
	            }
	        }

	        //Type is bool.
	        else if (params_[i].type_ == 1)
	        {
	            // For bool parameters, property_ 1 passes whether the editable box is empty;
	            // otherwise the controller must be a BooleanController.
	            if (params_[i].property_ == 1)
	            {
	            	EditableNumericController c = (EditableNumericController)controller;
	                params.setParam(i, new Boolean(c.empty_));
	            }

	            else
	            {
	            	BooleanController c = (BooleanController)controller;
	                params.setParam(i, new Boolean(c.value_));
	            }
	        }

	        //Type is string.
	        else
	        {
	        	// Any type other than 0 or 1 is read as the text of the selected listbox item.
	        	ListboxController c = (ListboxController)controller;
	            String text_ =  c.text();  
	            params.setParam(i, new String(text_));
	        }

	    }
	    
		FMSWebView web = ((CalculatorWebView)view.view).view;
		// The page margin is 5 pixels unless the app instance asks calculators to assume a zero
		// margin.
		int mMargin = 5; 
		if(pelsaTra_2.getInstance() != null && pelsaTra_2.getInstance().isCalculatorsAssumeZeroMargin())
		    mMargin = 0;
		
		// The page takes the web view's standard font family and the view's text size.
		String fontFamily = web.getSettings().getStandardFontFamily();
		String stringData = "<html><head>\n"+
				"<style type=\"text/css\">body{background-color:white;margin:" + mMargin + "px;padding:0;font-family:" + 
				   fontFamily + ";font-size:" +
		                ((CalculatorWebView)view.view).textSize + "px;-webkit-text-size-adjust: none;}</style>\n" + 
				"<meta name=\"viewport\" content=\"width=device-width\"/></head><body id='thedocumentbody'>" + 
		                CalculatorEngine.runCalculatorProgram(function_, params) + "</body></html>";
		
		((CalculatorWebView)view.view).setMyHeight();
		// The client is set before the page loads, so links in the new output go through
		// DocumentWebViewClient.
		web.setWebViewClient(new DocumentWebViewClient());
		web.loadDataWithBaseURL(null,stringData, "text/html", "utf-8",null);
	    
	}
	
	public FMSWebView getWebViewOutputController()
	{
		return ((CalculatorWebView)view.view).view;
		
	}
	
	/**
	 * Builds the same output as subjectChanged but returns the HTML rather than loading it, or an
	 * empty string while any input is invalid. hasSelection adds a style block with zero margin
	 * and 14-pixel text.
	 */
	public String getSabject(boolean hasSelection)
	{
		 CalculatorParams params = new CalculatorParams(numParams_);
		    
		    for (int i = 0; i < numParams_; i++)
		    {
		        InputController controller = paramControls_.get(i);
		        
		        if (!controller.valid_) 
		        	return "";

		        if (controller.getClass().equals(ImprovEditBoxController.class))
		        {
		        	ImprovEditBoxController c = (ImprovEditBoxController)controller;
		        	if (params_[i].type_ == 1 )
		        		params.setParam(i, new Boolean(c.empty_));
			        else params.setParam(i, c.value_);
		        }
		        
		        //Type is number.
		        else if (params_[i].type_ == 0)
		        {
		            if (params_[i].property_ == 0)
		            {
		                NumericController c = (NumericController)controller;
		                params.setParam(i, new Double(c.value_));
		            }

		            else if (params_[i].property_ == 2)
		            {

		                NumericWithCoeffController c = (NumericWithCoeffController)controller;
		                params.setParam(i, new Double(c.coefficient_));
		            }
		        }

		        //Type is bool.
		        else if (params_[i].type_ == 1)
		        {
		            if (params_[i].property_ == 1)
		            {
		            	EditableNumericController c = (EditableNumericController)controller;
		                params.setParam(i, new Boolean(c.empty_));
		            }

		            else
		            {
		            	BooleanController c = (BooleanController)controller;
		                params.setParam(i, new Boolean(c.value_));
		            }
		        }

		        //Type is string.
		        else
		        {
		        	ListboxController c = (ListboxController)controller;
		            String text_ =  c.text();  
		            params.setParam(i, new String(text_));
		        }

		    }
		    
					StringBuilder stringData =new StringBuilder() ;
					stringData.append("<html><head>");
					
					if(hasSelection)
					{
					    stringData.append("<style type=\"text/css\">body{background-color:white;margin:0;padding:0;font-family:");
					    stringData.append(";font-size:14px;-webkit-text-size-adjust: none;}</style>");
					}
					
					stringData.append("<meta name=\"viewport\" content=\"width=device-width\"/>").append("</head><body id='thedocumentbody'> ").
				                append(CalculatorEngine.runCalculatorProgram(function_, params)).append("</body></html>");
			            
			
			       
			        
			return stringData.toString();
	}
	
	@Override
	public void redrowControllerView(Activity context, iCalculatorBuildListener l)
	{
		if (view != null)
			view.layoutWithViewController(context, l);
	}
	
	@Override
	public void setDefaultValue()
	{
		
	}
	
	
	
}
