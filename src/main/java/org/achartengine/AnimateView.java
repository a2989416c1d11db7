/*
 * Shows an animated XY chart on a SurfaceView, repainting it from a background thread and letting
 * touch gestures pan and zoom it. The constructor reads the chart's renderer and builds the pan
 * and zoom tools only when the renderer enables them. It also stores the chart in the shared
 * AchartEngineContext singleton and registers this view for surface callbacks. Once the surface
 * exists, the draw thread starts and a timer sends an update message every 200 ms; the UI handler
 * then shifts the x range through Pan and advances the idle-wave counter. Touch input changes the
 * same chart the draw thread paints after each 500 ms sleep.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.chart.XYAnimationChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.FitZoom;
import org.achartengine.tools.Pan;
import org.achartengine.tools.Zoom;

public class AnimateView extends SurfaceView implements SurfaceHolder.Callback{
	
	  private static final String TAG = "Animate view:";
	  /**Message: Animate view update UI**/
	  public static final int ANIMATEVIEW_UPDATE_UI_DATA_MSG = 1;
	  /**Message: Create logfile name dialog**/
	  public static final int CREATE_LOGFILE_NAME_DIALOG_MSG = 6;
	  /**Message: Recording finished**/
	  public static final int RECORDING_FINISHED_MSG = 7;
	  /**Message: Recording failed**/
	  public static final int RECORDING_FAILED_MSG = 8; 
	  /** The chart renderer*/
	  private XYMultipleSeriesRenderer mRenderer;
	  /** Surface holder fields.*/
	  private SurfaceHolder holder;
	  /**
	   * Is SurfaceView ready for drawing.
	   */
	  private boolean hasSurface;
	  /**
	   * Thread for chart redrawing
	   */
	  private MySurfaceViewThread mySurfaceViewThread;
	  /** Paint fields.*/
	  private Rect mRect = new Rect();
	  /**
	   * Bounds of the zoom button strip. The draw thread sets them on each frame that shows the
	   * buttons, and ACTION_DOWN hit-tests them. Until such a frame is drawn the rect is empty, so
	   * contains() returns false and taps never reach the zoom actions.
	   */
	  private RectF zoomR = new RectF();
	  private RectF recordR = new RectF();
	  /**
	   * The three zoom bitmaps are loaded only when ANIMATEVIEW_ZOOM_BUTTON_ENABLE is set, and the
	   * draw loop checks the same flag before drawing them.
	   */
	  private Bitmap zoomInImage = null;
	  private Bitmap zoomOutImage = null;
	  private Bitmap fitZoomImage = null;
	  private Bitmap recordImage;
	  private Bitmap recordingImage;
	  private Paint mPaint = new Paint();
	  /** Zoom fields.*/
	  private int zoomIndex = 0;
	  /**
	   * The zoom tools stay null unless the renderer enables zoom on X or Y, so every use sits
	   * behind that same check.
	   */
	  private Zoom zoomIn;
	  private Zoom zoomOut;
	  private FitZoom fitZoom;
	  private Zoom pinchZoom;
	  /**
	   * Null unless the renderer enables panning on X or Y; handleTouch only calls it under that
	   * condition.
	   */
	  private Pan pan;
	  
	  private XYAnimationChart mChart;
	  private Handler mHandler;
	  /**
	   * Last touch positions of the first and second pointers. When both coordinates of the first
	   * pointer are negative, every ACTION_MOVE is ignored until the next ACTION_DOWN.
	   */
	  private float oldX;
	  private float oldX2;
	  private float oldY;
	  private float oldY2;
	  /**
	   * Guards the timer scheduling in surfaceCreated so it happens only once. A TimerTask can be
	   * scheduled only once, and a second schedule call throws IllegalStateException.
	   */
	  private boolean isChartDrew = false;
	  
	  /**
	   * Receives the recording messages from onRecord, so it must be non-null before recording is
	   * triggered.
	   */
	  private Handler activityHandler = null;

	  /** Constant for zoom scale.*/
	  private static final int ZOOM_SIZE = 45;	  
	  /** Color for zoom and record button color*/
	  private static final int ZOOM_BUTTONS_COLOR = Color.argb(175, 150, 150, 150);
	  
	/**
	 * Builds the tools from the renderer's flags; zoomIndex starts at 0, which stands for the
	 * original scale.
	 */
	public AnimateView(Context context, XYAnimationChart chart,Handler handler) {
        super(context);
        mChart = chart;
        mHandler = new Handler();
        //load buttons images
		if(AchartEngineContext.ANIMATEVIEW_ZOOM_BUTTON_ENABLE)
		{
	        zoomInImage = BitmapFactory.decodeStream(getClass()
	            .getResourceAsStream("image/zoom_in.png"));
	        zoomOutImage = BitmapFactory.decodeStream(getClass()
	            .getResourceAsStream("image/zoom_out.png"));
	        fitZoomImage = BitmapFactory.decodeStream(getClass()
	                .getResourceAsStream("image/zoom-1.png"));
		}
		
	    recordImage = BitmapFactory.decodeStream(getClass()
	            .getResourceAsStream("image/record.png"));
	    recordingImage = BitmapFactory.decodeStream(getClass()
	            .getResourceAsStream("image/recording.png"));
	    mRenderer = mChart.getRenderer();
	    // A margins color of 0 is fully transparent, so it is replaced with the color of a fresh
	    // Paint, which is opaque black.
	    if (mRenderer.getMarginsColor() == 0x00000000) {
	      mRenderer.setMarginsColor(mPaint.getColor());
	    }
	    if (mRenderer.isPanXEnabled() || mRenderer.isPanYEnabled()) {
	      pan = new Pan(mChart);
	    }
	    if (mRenderer.isZoomXEnabled() || mRenderer.isZoomYEnabled()) {
	      zoomIn = new Zoom(mChart, true, mRenderer.getZoomRate());
	      zoomOut = new Zoom(mChart, false, mRenderer.getZoomRate());
	      fitZoom = new FitZoom(mChart);
	      // The pinch tool starts at rate 1; handleTouch sets its rate on each move before
	      // applying it.
	      pinchZoom = new Zoom(mChart, true, 1);
	    }
	    zoomIndex = 0;
	    activityHandler = handler;
	    // The chart is published and the surface callback registered only when a chart is given;
	    // without one no drawing ever starts.
	    if(mChart!=null)
	    {
		    AchartEngineContext.getInstance().setChart(mChart);
		    AchartEngineContext.getInstance().setChartCreated(true);
		    init();
	    }
	}
    
    /**
     * Registers for surface callbacks and creates the draw thread without starting it;
     * surfaceCreated starts it later.
     */
    private void init() {
    	//set surface view holder 
        Log.i(TAG, "init");
        holder = getHolder();
        holder.addCallback(this);
        hasSurface = false;
      if( mySurfaceViewThread==null)
      {
          mySurfaceViewThread = new MySurfaceViewThread();
      }
    }
    /**
     * Builds a new thread only after pause has dropped the old one, and starts it at once only if
     * the surface already exists; otherwise surfaceCreated starts it. When a thread is still
     * present, nothing happens.
     */
    public void resume() {
        // Create and start the graphics update thread.
    	Log.i(TAG, "resume");
        if (mySurfaceViewThread == null) {
            mySurfaceViewThread = new MySurfaceViewThread();

            if (hasSurface == true) {
                mySurfaceViewThread.start();
            }
        }
    }

    public void pause() {
    	Log.i(TAG, "pause");
        // Stops the loop and blocks until it ends, then drops the thread so resume can build a
        // fresh one, because a Thread object cannot be started twice.
        if (mySurfaceViewThread != null) {
            mySurfaceViewThread.requestExitAndWait();
            mySurfaceViewThread = null;
        }
    }
    
    /** 
     * surfaceCreated 
     * @param holder   : The surface holder that should be update.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        hasSurface = true;
        // Starts the thread currently held, which init or resume created.
        if(mySurfaceViewThread!=null)
        {
        	mySurfaceViewThread.start();
            if(!isChartDrew)
            {
            	isChartDrew = true;
            	// Sends the first update after 200 ms and then one every 200 ms, matching the 200
            	// ms the handler adds to the wave idle time for each message.
            	timer.schedule(updateUITask, 200, 200);
            }       
        }        
    }
    
    /**
     * surfaceDestroyed 
     * @param holder   : The surface holder that should be destroyed.
     */    
    public void surfaceDestroyed(SurfaceHolder holder) {
    	Log.i(TAG, "surfaceDestroyed");
        // hasSurface is cleared before pause, so a resume that runs before the next surfaceCreated
        // builds the thread but does not start it.
        hasSurface = false;
        pause();
    }

   public void surfaceChanged(SurfaceHolder holder, int format , int w,int h)
   {
	   Log.i(TAG, "surfaceChanged");
	   // Usually does nothing, because resume acts only after pause has cleared the thread.
	   resume();
   }
    
    /**
     * Each pass locks the canvas, fills it black, draws the chart and the zoom strip, posts the
     * canvas, then sleeps 500 ms. It repeats until done is set.
     */
    class MySurfaceViewThread extends Thread 
    {
        /**
         * Volatile so that the write made by requestExitAndWait on another thread is seen by this
         * loop.
         */
        private volatile boolean done;

        MySurfaceViewThread() {
            super();
            done = false;
        }

        @Override
        public void run() {
            SurfaceHolder surfaceHolder = holder;
            boolean isCanvasValid = false;
            Canvas canvas = null;
            while (!done) {
                try {
                	long startRefreshTime = System.currentTimeMillis();     
                    // If the surface is not ready, lockCanvas returns null, the next call throws,
                    // and the catch logs the error; the loop then starts again without sleeping.
                    canvas = surfaceHolder.lockCanvas();
                    isCanvasValid = false;
                    canvas.getClipBounds(mRect);
                    int top = mRect.top;
                    int left = mRect.left;
                    int width = mRect.width();
                    int height = mRect.height();
                    //set background color
                    canvas.drawColor(Color.BLACK);
                  //draw waveform
                    mChart.draw(canvas, left, top, width, height, mPaint);
                  //add drawing zoom buttons
                    if (mRenderer != null &&
                            (mRenderer.isZoomXEnabled() || mRenderer.isZoomYEnabled())
                            && AchartEngineContext.ANIMATEVIEW_ZOOM_BUTTON_ENABLE)
                      {
                        mPaint.setColor(ZOOM_BUTTONS_COLOR);
                        // Worked example for a 800x480 canvas at 0,0: the strip runs from 665 to
                        // 800 in x and from 445.125 to 480 in y, and the buttons sit at y 451.875
                        // with x 676.25, 721.25 and 766.25.
                        zoomR.set(left + (width - ZOOM_SIZE * 3), top + height - ZOOM_SIZE * 0.775f, left + width, top + height);
                        // ZOOM_SIZE / 3 is integer division, giving a corner radius of 15.
                        canvas.drawRoundRect(zoomR, ZOOM_SIZE / 3, ZOOM_SIZE / 3, mPaint);
                        float buttonY = top + height - ZOOM_SIZE * 0.625f;
                        canvas.drawBitmap(zoomInImage, left + width - ZOOM_SIZE * 0.275f * 10, buttonY, null);
                        canvas.drawBitmap(zoomOutImage, left + width - ZOOM_SIZE * 0.25f * 7, buttonY,null);
                        canvas.drawBitmap(fitZoomImage, left + width - ZOOM_SIZE * 0.75f, buttonY,null);
                      }
                    
                    if(!isChartDrew)
                    {
                        isChartDrew = true;
                    }
                    surfaceHolder.unlockCanvasAndPost(canvas);    
                    isCanvasValid = true;
                    long endRefreshTime = System.currentTimeMillis();                    
                	Log.d(TAG,"Refresh UI time spend : " + (endRefreshTime - startRefreshTime));
                    sleep(500);
                } catch (Exception e) {
                   // The canvas is released here only if it was locked in this pass and not yet
                   // posted. After a successful post, for example when the sleep is interrupted,
                   // isCanvasValid is true and the canvas is not unlocked twice.
                   if (!isCanvasValid && canvas != null ) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                    Log.e(TAG, e.toString());
                }
            }
        }

        /**
         * join returns only after the current pass finishes, which can include the full 500 ms
         * sleep.
         */
        public void requestExitAndWait() {
            done = true;
            try {
                join();
            } catch (InterruptedException ex) {
            	Log.e(TAG, ex.toString());
            }
        }
        public void onWindowResize(int w, int h) {

        }
    }
    
    /**
     * A one-finger move pans by the change from the last position, and a two-finger move zooms by
     * the ratio of finger spacing. A tap on the strip steps the zoom, and zoomIndex counts the net
     * steps: it goes negative after zooming in and stays within plus or minus getMaxZoomMultiple.
     */
    public void handleTouch(MotionEvent event)
    {
        int action = event.getAction();
        if (mRenderer != null && action == MotionEvent.ACTION_MOVE 
        	&& AchartEngineContext.ANIMATEVIEW_SCROLL_ENABLE) {
          if (oldX >= 0 || oldY >= 0) {
        	  float newX = event.getX(0);
        	  float newY = event.getY(0);
        	  
            if (event.getPointerCount() > 1 && (oldX2 >= 0 || oldY2 >= 0) && (mRenderer.isZoomXEnabled() || mRenderer.isZoomYEnabled())) {
            	
          	  float newX2 = event.getX(1);
          	  float newY2 = event.getY(1);
          	  
              float newXWidth = Math.abs(newX - newX2);
              float newYHeight = Math.abs(newY - newY2);
              float oldXWidth = Math.abs(oldX - oldX2);
              float oldYHeight = Math.abs(oldY - oldY2);
              float newZoom;
              // The axis on which the first finger moved more decides the ratio. For example,
              // fingers 100 px apart in x that move to 105 px apart give a newZoom of 1.05.
              if (Math.abs(newX - oldX) >= Math.abs(newY - oldY)) {
                newZoom = newXWidth / oldXWidth;
              } else {
                newZoom = newYHeight / oldYHeight;
              }
              // Each move is limited to about a 10% change, since 0.909 is roughly 1/1.1. An old
              // spacing of zero gives Infinity or NaN, which also fail this test.
              if (newZoom > 0.909 && newZoom < 1.1) {
                pinchZoom.setZoomRate(newZoom);
                pinchZoom.apply();
              }
              oldX2 = newX2;
              oldY2 = newY2;              
            } 
            else if (mRenderer.isPanXEnabled() || mRenderer.isPanYEnabled()) {
              // Resetting the second pointer to 0 keeps it counted as tracked for the next pinch
              // test.
              pan.apply(oldX, oldY, newX, newY);
              oldX2 = 0;
              oldY2 = 0;
            }
            oldX = newX;
            oldY = newY;
            repaint();
          }
        } else if (action == MotionEvent.ACTION_DOWN) {
          oldX = event.getX(0);
          oldY = event.getY(0);
          if (mRenderer != null && (mRenderer.isZoomXEnabled() || mRenderer.isZoomYEnabled())) 
          {        
        	  if( zoomR.contains(oldX, oldY))
        	  {
        		  // The strip is split into thirds: the left third zooms in, the middle zooms out
        		  // and the right third undoes every step. With the strip at 665 to 800, x 700 is
        		  // in the left third (below 710) and x 750 is in the middle (below 755).
        		  if (oldX < zoomR.left + (zoomR.width() / 3)) {
                      if (zoomIndex > -mRenderer.getMaxZoomMultiple() ) {
                        zoomIn.apply();
                        zoomIndex--;
                      }                    
                    }
                    else if (oldX < zoomR.left + zoomR.width() * 2 / 3) 
                    {
                      if(zoomIndex < mRenderer.getMaxZoomMultiple())
                      {
                          zoomOut.apply();
                          zoomIndex++;
                      }
                    } 
                    else 
                    {
                      // reset zoom back to the original scale
                      if( zoomIndex <0)
                      {
                          // Applies the opposite tool once for each recorded step until zoomIndex
                          // is back to 0.
                          while( zoomIndex <0)
                          {
                              zoomOut.apply();
                              zoomIndex++;   
                          }                       
                      }
                      else if( zoomIndex >0)
                      {
                          while( zoomIndex > 0)
                          {
                              zoomIn.apply();
                              zoomIndex--;  
                          }
                      }
                    }         
        	  } 
        	  else if (recordR.contains(oldX, oldY))
        	  {}
          }
        } 
        else if (action == MotionEvent.ACTION_UP 
        		 || action == MotionEvent.ACTION_POINTER_UP) {
          // After ACTION_UP the positions are 0, which still passes the test for tracked
          // positions. getAction includes pointer-index bits, so ACTION_POINTER_UP matches only
          // when the first pointer lifts; it then sets -1, which blocks moves until the next
          // ACTION_DOWN.
          oldX = 0;
          oldY = 0;
          oldX2 = 0;
          oldY2 = 0;
          if(action == MotionEvent.ACTION_POINTER_UP)
          {
              oldX = -1;
              oldY = -1;          
          }
        }
    }
    
    protected  void onRecord()
    {
        // Status 2 is set by the activity's filename dialog. This method clears it to 0 after
        // sending the finished message, and it asks for the dialog only when an application
        // context has been stored.
        int status = AchartEngineContext.getInstance().getRecordingStatus();
        if (status == 2) {
            //stop recording
            Message msg = new Message();
            msg.what = RECORDING_FINISHED_MSG;
            activityHandler.sendMessage(msg);              
            AchartEngineContext.getInstance().setRecordingStatus(0);
        } else if (status == 0) {
            //begin recording
            Context context = AchartEngineContext.getInstance().getContext();
            if(context!=null)
            {
                //show user dialog for setting logfile name
                Message msg = new Message();
                msg.what = CREATE_LOGFILE_NAME_DIALOG_MSG;
                activityHandler.sendMessage(msg);                    
            }           
        }else if (status == 1){
            //begin recording failed
            AchartEngineContext.getInstance().setRecordingStatus(0);
        }
    }
    
    /**
     * Changes only the button tools; the pinch tool keeps its own per-move rate.
     */
    public void setZoomRate(float pZoomRate) {
      if (zoomIn != null && zoomOut != null) {
        zoomIn.setZoomRate(pZoomRate);
        zoomOut.setZoomRate(pZoomRate);
      }
    }
    
    /**
     * Does not change zoomIndex, so zoomReset and the strip's reset button do not undo steps taken
     * here.
     */
    public void zoomIn() {
      if (zoomIn != null) {
          zoomIn.apply();
          repaint();
      }
    }
    
    public void zoomOut() {
      if (zoomOut != null) {
          zoomOut.apply();
          repaint();
      }
    }

    /**
     * Unlike the strip's reset, this does not repaint. A nonzero zoomIndex can only come from
     * strip taps, which need zoom enabled, so both tools exist whenever the loops run.
     */
    public void zoomReset() {
      if( zoomIndex <0)
      {
          while( zoomIndex < 0)
          {
              zoomOut.apply();
              zoomIndex++;   
          }                       
      }
      else if( zoomIndex >0)
      {
          while( zoomIndex > 0)
          {
              zoomIn.apply();
              zoomIndex--;  
          }
      }  
    }

    public void repaint() {
      // mHandler belongs to the looper of the thread that built the view, so invalidate runs
      // there. The surface image itself comes from the draw thread's loop.
      mHandler.post(new Runnable() {
        public void run() {
          invalidate();
        }
      });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Touches are consumed only when some pan or zoom mode is enabled; otherwise they go to
      // SurfaceView's default handling.
      if (mRenderer != null && (mRenderer.isPanXEnabled() || mRenderer.isPanYEnabled() || mRenderer
          .isZoomXEnabled() || mRenderer.isZoomYEnabled())) {
        handleTouch(event);
        return true;
      }
      return super.onTouchEvent(event);
    }

	
	/**
	 * Runs updateUITask on the timer's own thread, not the UI thread.
	 */
	Timer timer = new Timer();

    /**
     * Built while the view is being constructed, so its messages, and the pan and context updates
     * they trigger, run on that thread's looper rather than the timer thread.
     */
    private Handler mUIHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ANIMATEVIEW_UPDATE_UI_DATA_MSG:
                    {
                    	AchartEngineContext apps = AchartEngineContext.getInstance();
                    	// Shifts the visible x range by the per-tick amount held in the shared
                    	// context.
                    	if (pan != null) pan.movingRealOfX(apps.getMovingXpreOnce());
                        // A positive idle time means counting is active; each message adds 200 ms
                        // until the limit is passed. An idle time of 0 means counting is off.
                        if(AchartEngineContext.getInstance().getWaveNotActiveTime()>0)
                        {
                            if(AchartEngineContext.getInstance().getWaveNotActiveTime() > AchartEngineContext.TIMEINTERVAL_TURN_OFF_WAVE)
                            {
                                //10s paused, mark wave not active and clear draw
                                AchartEngineContext.getInstance().turnOffWave();

                            }
                            else
                            {
                                //add 200ms every time
                            	AchartEngineContext.getInstance().
                            	setWaveNotActiveTime(AchartEngineContext.getInstance().getWaveNotActiveTime()+200);
                            }
                        }                       
                    }                    	
                    default:
                        break;
                }
            }
    };
    
    private TimerTask updateUITask = new TimerTask() {
  	
        // Runs on the timer thread, so it only hands a message to mUIHandler.
        public void run() {                    	   
        	  Message message = new Message();
              message.what = ANIMATEVIEW_UPDATE_UI_DATA_MSG;                    
        	  mUIHandler.sendMessage(message);        	 	
        }
};
    
    void ClearDraw()
    {
        // Locks the whole surface and fills it black, so it needs a live surface; the draw loop
        // repaints on its next pass.
        Canvas canvas = holder.lockCanvas(null); 
        canvas.drawColor(Color.BLACK);
        holder.unlockCanvasAndPost(canvas);
    }
}
