/*
 * Hosts an AnimateView for a chart passed in the launching intent, and handles the recording
 * prompts that the view requests. onStart reads the "chart" and "title" extras, builds a new view
 * wired to mHandlerDialog, sets it as content and stores the application context in
 * AchartEngineContext. The view sends dialog, finished or failed messages to mHandlerDialog; the
 * dialog's Ok button stores the filename and sets recording status 2 in the shared context.
 */
package org.achartengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.WelveRel.BabyMat.AppContext;
import com.WelveRel.BabyMat.R;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYAnimationChart;

/**
 * Component for displaying an achartengine  as an activity.
 */
public class GraphicalActivity extends Activity {
	
    private static final String TAG = "GraphicalActivity";
    private static final int DIALOG_LOGFILE_NAME_ID = 1;
    
    /**
     * Static, so these are shared by every instance of the activity; onDestroy clears only mView.
     */
    private static AnimateView mView;
    private static AbstractChart mChart;
    /** Whether this activity's content is set; a window feature can be requested only before. */
    private boolean mContentSet;
    
	/**
	 * Bound to the looper of the thread that constructs the activity, which is the main thread, so
	 * showDialog and setTitle run there.
	 */
	private final Handler mHandlerDialog = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what){
			case AnimateView.CREATE_LOGFILE_NAME_DIALOG_MSG:
				showDialog(DIALOG_LOGFILE_NAME_ID);
				break;
			case AnimateView.RECORDING_FINISHED_MSG:
				setTitle("logFile saved in " + AchartEngineContext.LOGFILE_PATH);
				break;
			case AnimateView.RECORDING_FAILED_MSG:
				setTitle("logfile create failed");
				break;
			}
		};
	};
	
 /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	  Log.d(TAG, "onCreate!!!!!!!!");
    super.onCreate(savedInstanceState);
  }
  
  @Override
  protected void onStart()
  {
	  Log.d(TAG, "onStart!!!!!!!!");
	  super.onStart();
		AchartEngineContext app = AchartEngineContext.getInstance(); 
	    if (app.isChartCreated()) 
	    {
	    }
	    
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
		    // The extra must deserialize to an XYAnimationChart, or the cast on the next line
		    // throws ClassCastException.
		    mChart = (AbstractChart) extras.getSerializable("chart");
		    // Each onStart builds a new view, so returning from a stopped state replaces the view
		    // and its draw thread.
		    mView = new AnimateView(this, (XYAnimationChart) mChart,mHandlerDialog);

		    String title = extras.getString("title");
		    if (title == null) {
		      // requestWindowFeature must run before the first setContentView below, so a later
		      // onStart keeps the feature it has. A null title hides the title bar, and an empty
		      // title keeps the default one.
		      if (!mContentSet) {
		        requestWindowFeature(Window.FEATURE_NO_TITLE);
		      }
		    } else if (title.length() > 0) {
	  		    setTitle(title);
		    }
		    setContentView(mView);
		    mContentSet = true;
		    // onRecord in the view asks for the filename dialog only after this context is set.
		    app.setContext(getApplicationContext());
	    }
	    else
	    {
	    	// Without extras no content view is set.
	    	Log.e(TAG, "intent parameter error");
	    }
  }
  
  @Override
  protected void onResume()
  {
	  Log.d(TAG, "onResume!!!!!!!!");
	  super.onResume();
  }

  @Override
  public void onStop() {
	  Log.d(TAG, "onStop!!!!!!!!");
      super.onStop();
  }
  
  @Override
 public void onDestroy() {
	  Log.d(TAG, "onDestroy!!!!!!!!");
      super.onDestroy();
      // Clears the shared created flag so other code no longer treats a chart as shown.
      AchartEngineContext.getInstance().setChartCreated(false);
      mView = null;
      finish();
}
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
  }

  /**
   * Create a graphical view
   * @param chart the abstract chart
   * @param title the chart title
   */
  protected void createGraphicalChart(AbstractChart chart, String title) {    
	// Sets the content only if onStart has already built a view. The chart is published to the
	// shared context only when it is an XYAnimationChart, but it is marked as created in every
	// case.
	mChart = chart;
	if (title == null) {
  	  // Once onStart has set the content, the title bar stays as it was set there.
  	  if (!mContentSet) {
  	    requestWindowFeature(Window.FEATURE_NO_TITLE);
  	  }
  	} else if (title.length() > 0) {
  	  setTitle(title);
  	}
	if (mView != null)
	{
      setContentView(mView);
	}
	
	AchartEngineContext mAppContext = AchartEngineContext.getInstance();
	if(mChart instanceof XYAnimationChart)
	{
		mAppContext.setChart((XYAnimationChart)mChart);
	}	
    mAppContext.setChartCreated(true);
  }
  
  /**
     * Show logfile name settings dialog
     */
    @Override  
    protected Dialog onCreateDialog(int id) {  
    	// Returns null for any unknown id. showDialog creates each managed dialog once and reuses
    	// it, so the EditText keeps its text between prompts.
    	AlertDialog dialog = null;
    	final View textEntryView;
    	
       switch (id) {  
       case DIALOG_LOGFILE_NAME_ID: 
    	    textEntryView = LayoutInflater.from(this).inflate(R.layout.filename_dialog, null); 
       		AlertDialog.Builder alert = new AlertDialog.Builder(this);
       		alert.setTitle("Logfile Name");
       		alert.setView(textEntryView);
       		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
       			public void onClick(DialogInterface dialog, int whichButton) { 
       				EditText filenameEdit = (EditText)textEntryView.findViewById(R.id.filename_edit);
       				String filename = null;
       				if(filenameEdit!=null)
       				{
       					filename = filenameEdit.getText().toString();
       				}
       				
       				// The filename is null only when the layout has no filename_edit field.
       				if(filename==null)
       				{
       					setTitle("Recording data to default file ...");
       				}
       				else
       				{
       					// Example: "  night1 " becomes "night1", giving the title "Recording data
       					// to night1.log ...". A blank entry is stored as an empty string.
       					filename = filename.trim();
       					if(filename.length()<=0)
       					{
       						setTitle("Recording data to default file ...");
       					}
       					else
       					{
       						setTitle("Recording data to " + filename + ".log ...");
       					}
       				}
           			AchartEngineContext.getInstance().setLogfilename(filename);
           			// Status 2 is the value onRecord treats as recording, so the next record
           			// request stops it.
           			AchartEngineContext.getInstance().setRecordingStatus(2);     			
       			}  
       		}); 
       		// Cancel leaves the recording status unchanged.
       		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
       			public void onClick(DialogInterface dialog, int whichButton) {  
       				
       			}  
       		});  
       		dialog = alert.create();
           break;  
       }  
       return dialog;  
    }
    
    /**
     * Replaces the default Back behaviour with a confirmation that cannot be dismissed by tapping
     * outside it. Yes runs application finalization, blocks the UI thread for 500 ms and then
     * finishes; No just closes the dialog.
     */
    public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.app_exit_msg))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_text_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
                                
                                AppContext.getInstance().applicationFinalization();
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
								finish();
							}
						})
				.setNegativeButton(getString(R.string.button_text_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
    
}
