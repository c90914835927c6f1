package com.velvono;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;

public final class TvsClient implements SurfaceHolder.Callback
{
	/**
	 * Log tag used by the debug output of this class.
	 */
	private final static String TAG = "testnative";

	private AssetManager assetMgr;									// Reference to the Android asset manager (for file access)
	public long		modulePtr						= 0;		// Pointer to the native module object
	public SurfaceHolder captureHolder;								// Preview surface for camera/desktop capture
	public int         doCapture;									// Capture flags
	private Camera		cam;										// Our Camera Class
	public int         cameraid                        = -1;       // Camera ID (Android camera)
	public int         camrotate                        = -1;      // Rotation of current camera
	public int         rotationdgree            = 0;        // Degree orientation of the device
	public boolean     isFrontCam             = false;            // Current camera is front camera
	public boolean     isOnLED                = false;            // Flash/LED is on (if applicable)
	private View		captureview;								// If capture view (not camera) then this is the view
	public int[]		capturerect						= new int[]	//  area to capture
														         { 48, 0, 384, 192 };
	public long[]		inuserids         				= new long[ maxInChannels ];    // Listener: User ID for each channel
	public Drawable[]	backgrounds					    = new Drawable[ maxInChannels ];// Drawable objects for each screen
	public int[]	inusermask						= new int[ maxInChannels ];	    // Media mask for each channel
	private byte[]		inactiveLayers 					    = new byte[ maxInChannels ];
	private int[]		capurepixels    = new int[ 512000 ];      // Intermediate buffer for view capture pixels
	private Handler		mHandler						= new Handler();// Used to send a copy of capture frame
	private Runnable 	mCaptureViewTask				= new Runnable() // view capture task
	{
		public void run()
		{
			// ssStopViewCapture clears captureview, which ends the repeating task on its next run.
			if ( captureview != null )
			{
				Bitmap bitmap;
				bitmap = captureview.getDrawingCache();
				if ( bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 )
				{
					// Clamps the capture width so the crop stays inside the cached bitmap, e.g. a
					// 300-pixel-wide view with x=48 cuts a width of 384 down to 252. The clamp
					// writes back into capturerect, so it persists for later frames.
					if ( bitmap.getWidth() - capturerect[0] < capturerect[2] )
						capturerect[2] = bitmap.getWidth() - capturerect[0];
					if ( bitmap.getHeight() - capturerect[1] < capturerect[3] )
						capturerect[3] = bitmap.getHeight() - capturerect[1];
					bitmap = Bitmap.createBitmap( bitmap, capturerect[0],capturerect[1], capturerect[2], capturerect[3]);
					// Every crop is scaled to 320x240 so it fits the stride and size passed to
					// getPixels and the native encoder. 320*240 = 76800 ints, well within
					// capurepixels.
					bitmap = Bitmap.createScaledBitmap(bitmap, 320, 240, true);
					bitmap.getPixels( capurepixels, 0, 320, 0, 0, 320, 240);
					// eBGRA is the pixel format of the ints that getPixels returns.
					nEncodeCaptureFrame( modulePtr, eBGRA, 320, 240, capurepixels );
				}
				// Reschedules itself every 500 ms while a view is set. Once captureview is null,
				// the chain ends with no further posts.
				mHandler.postDelayed(this, 500);
			}
		}
	};
	public SurfaceHolder[]	remoteHolders					= new SurfaceHolder[ maxInChannels ];	// Holds for all remote video
	public SurfaceView[]	remoteViews						= new SurfaceView[ maxInChannels ];	// Holds for all remote video

	SurfaceHolder	glHolder;								// Surface for GL drawing
	public int        		audioCodec      		        = eAudioEncoderAAC; // audio codec (selection)
	public boolean			isNewLayer							= false;		// Layer completely deativated (not just paused)
	public int capWidth = 320;
	public int capHeight = 240;

	public int realCapWidth = 0;
	public int realCapHeight = 0;
	public int capZoom = 0;
	/**
	 * Sized for a 3840x2160 NV21 preview: an NV21 preview of w x h needs w*h*3/2 bytes, e.g.
	 * 320x240 needs 115200, so this holds any preview up to 3840x2160.
	 */
	private byte[] videoBuffer = new byte[3840*2160*3/2];

	private final Camera.PreviewCallback myPreviewCallback = 
			new Camera.PreviewCallback()
	{
		/**
		 * Once you handle the Preview data, return data buffer to Camera.
		 */
		public void onPreviewFrame(byte[] data, Camera camera) 
		{
			
			if ( modulePtr != 0)
			{
				// The frame is sent from videoBuffer, not from data; with
				// setPreviewCallbackWithBuffer the camera fills the buffer it was given, which is
				// videoBuffer, so both refer to the same array.
				nEncodeVideoFrame( modulePtr, eNV21, realCapWidth, realCapHeight, videoBuffer );
			}
			if (cam != null)
			{
				// Handing the buffer back is required: with setPreviewCallbackWithBuffer the
				// camera delivers no further frames until a buffer is queued again.
				cam.addCallbackBuffer(videoBuffer);
			}
		}
	};

	// initializes jni bindings
	static
	{
		// Load order matters: the shared C++ runtime and speex must be resolvable before
		// testnativegl, which depends on them.
		System.loadLibrary("gnustl_shared");					// grabs gnustl_shared
		System.loadLibrary("speex");							// grabs speex
		System.loadLibrary("testnativegl");						// grabs testnativegl
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor & destructor
	public TvsClient()
	{
		super();
	}
	
	@Override
	protected void finalize()
	{
		// Runs on the finalizer thread at an unspecified time. Destroy is safe to repeat because
		// modulePtr is zeroed after the native module is freed.
		Destroy();
	}
	
	public long initModule( AssetManager assetManager, String pAppIp, int pAppPort, String pStreamIp, int pStreamPort, String TemporaryDir)
	{
		assetMgr = assetManager;
		// A zero result means no native module; several wrappers below check modulePtr != 0 before
		// calling native code.
		modulePtr = nCreateModule( assetMgr, pAppIp, pAppPort, pStreamIp, pStreamPort, TemporaryDir );
		return modulePtr;
	}
	
	public final void Destroy()
	{
		stopCapture();
		doCapture = 0;

		// Resets the Java-side channel bookkeeping so that a later ssAssignChannelMask for the
		// same user is not skipped as unchanged.
		inuserids = new long[ maxInChannels ];
		if ( modulePtr != 0 )
		{
			nDestroyModule(modulePtr);
			modulePtr = 0;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// GL Surface handling
	public final void ssSetGLSurface( SurfaceView psurfaceview )
	{
		// Initialize the OpenGL ES2 context
		if ( psurfaceview.getHolder() != glHolder )
		{
			// The callback is registered only when the holder changes, so repeated calls do not
			// add this listener more than once.
			glHolder = psurfaceview.getHolder();
			glHolder.addCallback(this);
		}

		nSetGLSurface( modulePtr, glHolder.getSurface() );
	}

	public final void ssSetGLDraw( int dodraw )
	{
		if ( dodraw != 0 )
			nResumeGL( modulePtr );
		else
			nPauseGL( modulePtr );
	}

	public final void ssSetGLBackgroundColor( float r, float g, float b, float a )
	{
		nSetGLBackgroundColor( modulePtr, r, g, b, a );
	}

	public final void ssSetLocalLayer( float x, float y, float z, float width, float height, float rotation )
	{
		if ( modulePtr != 0  )
		{
			nSetLocalLayer(modulePtr, x, y, z, width, height, rotation);
		}
	}

	public final void ssSetRemoteLayer(int pos, float x, float y, float z, float width, float height, float rotation)
	{
		if(modulePtr != 0)
		{
			nSetRemoteLayer( modulePtr, pos, x, y, z, width, height, rotation );
		}
	}

	public final void surfaceChanged( SurfaceHolder surfholder, int format, int width, int height)
	{
		if ( surfholder == captureHolder )
		{
			// Video capture?
			if ( ((doCapture & eSendVideo) > 0) )
			{
				// camera already running: only follow rotation changes
				if (cam != null && camrotate != -1 )
				{	if (camrotate != rotationdgree)
					{
						// Recording the new rotation first stops the following surfaceChanged
						// calls from restarting the preview again.
						camrotate = rotationdgree;
						// Front cameras count rotation the other way, so 90 degrees becomes
						// (4-1)%4 = 3 while 0 stays 0. Back cameras pass 90 -> 1.
						if (isFrontCam)
							nSetCamRotation( modulePtr, (4-rotationdgree/90)%4 );
						else
							nSetCamRotation( modulePtr, rotationdgree/90 );
						try                               //To change camera orientation
                        {
							// The display orientation is changed only while the preview is
							// stopped, and the callback buffer must be queued again before
							// restarting.
							cam.stopPreview();
							cam.setDisplayOrientation(rotationdgree);
							cam.addCallbackBuffer(videoBuffer);
							cam.setPreviewCallbackWithBuffer(myPreviewCallback);
							cam.startPreview();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
                    }
				}
				else
				{
					// start camera capturing
					startCapture();
				}
			}
		}
		else if ( surfholder == glHolder )
		{
			nSetGLSurface( modulePtr, glHolder.getSurface() );
		}
		else
		{
			for ( int i=0;i<maxInChannels;i++)
				if ( surfholder == remoteHolders[i] )
				{
					if ( modulePtr != 0 && isNewLayer )
						if (backgrounds[i] != null)
							nSetLayerBackgroundBitmap(modulePtr, ((BitmapDrawable)backgrounds[i]).getBitmap(),i);
					return;
				}
		}
	}

	// SurfaceHolder implementation
	/**
	 * surfaceDestroyed
	 * Always on any destroy
	 */
	public final void surfaceDestroyed( SurfaceHolder surfholder)
	{
		if ( surfholder == captureHolder )
		{
			stopCapture();
		}
		else if ( surfholder == glHolder )
		{
			// Detaches the GL surface so native code stops rendering into a surface that is being
			// destroyed.
			nSetGLSurface( modulePtr, null );
		}
		else
			for ( int i=0;i<maxInChannels;i++)
				if ( surfholder == remoteHolders[i] )
					return;
	}

	public final void surfaceCreated( SurfaceHolder surfholder)
	{
		if ( surfholder == glHolder && mymbg != null)
		{
		    Canvas myc = null;
            try
		    {
				myc = surfholder.lockCanvas(null);
				// Paints a static bitmap once when the GL surface appears. lockCanvas may return
				// null, and that case falls into the catch.
				myc.drawBitmap( mymbg, 0, 0, null );
		    }
			catch( Exception e )
		    {
				e.printStackTrace();
		    }
			finally
		    {
				if (myc != null )
					surfholder.unlockCanvasAndPost(myc);
		    }
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Camera capturing
	
	/**
	 * Camera focus handling
	 */
	public void setCamFocus()
	{
		if (this.cam!= null)
		{
			this.cam.autoFocus(null);
		}
	}
        
	/**
	 * Camera zooming
	 */
	public void setCamZoom(int z)
	{
		if ( this.cam!= null )
		{
			// The zoom counter is moved before the range check. Going past the maximum steps back
			// by one, and going below zero clamps to zero; in neither case is the zoom applied.
			this.capZoom += z;
			
			Camera.Parameters p = this.cam.getParameters();
			
			if ( p.isZoomSupported() )
			{
				if( this.capZoom > p.getMaxZoom() )
					this.capZoom = this.capZoom - 1;
				else if ( this.capZoom < 0 )
					this.capZoom = 0;
				else
				{
					p.setZoom( this.capZoom );
					this.cam.setParameters( p );
				}
			}
		}
	}
	/**
	 * startCapture
	 * Set up Android local camera capture
	 */
	private final void startCapture()
	{
		// Releases any open camera first, since Camera.open fails while the same camera is still
		// held.
		stopCapture();

		if ( this.captureHolder != null )			// If preview is set
		{
			if(cameraid < 0)
				cameraid = Camera.getNumberOfCameras()-1;
			isOnLED = false;
		 
			try
			{
				this.cam = Camera.open(cameraid);
				Camera.CameraInfo ci = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraid, ci);
				isFrontCam = (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
				Camera.Parameters params = this.cam.getParameters();
				List<Camera.Size> sl = params.getSupportedPreviewSizes();
				int w=0, h=0;
				for( Camera.Size vs : sl)
				{
					// Picks the largest supported preview size that fits within capWidth x
					// capHeight. Both the width and the height must grow, so sizes that are larger
					// in only one dimension are skipped.
					if(vs.width <= capWidth && vs.height <= capHeight && 
							w < vs.width && h < vs.height)
					{
						w = vs.width;
						h = vs.height;
					}
				}
				
				// When no supported size fits, 320x240 is requested anyway.
				if ( w == 0 || h == 0 )
				{	// Fallback size
					w = 320;	
					h = 240;
				}
				this.realCapWidth = w;
				this.realCapHeight = h;
				
				params.setPreviewSize(realCapWidth, realCapHeight);
                this.cam.setParameters(params);
				
				// Reads the parameters back to log the size the driver actually accepted.
				params = this.cam.getParameters();
				Camera.Size newsize = params.getPreviewSize();
				this.capZoom = 0;

				Log.d( TAG,  "New Size: " + Integer.toString(newsize.width) + "x" + Integer.toString(newsize.height) );
			}
			catch (Exception exception)
			{
			}
                            // Runs even when the first block failed. If cam is null here, the
                            // resulting exception is caught and printed, and the preview does not
                            // start.
                            try
                            {
                                        if (isFrontCam)
                                             nSetCamRotation( modulePtr, (4-rotationdgree/90)%4 );
                                        else
                                             nSetCamRotation( modulePtr, rotationdgree/90);
                                        cam.setDisplayOrientation(rotationdgree);//camera rotation
                                        cam.setPreviewDisplay(this.captureHolder);
					
					cam.addCallbackBuffer(videoBuffer);
                                        cam.setPreviewCallbackWithBuffer(myPreviewCallback);
					cam.startPreview();
						
                                        nStartCapture(modulePtr, this.audioCodec);
                                        // A camrotate other than -1 marks the camera as running
                                        // for surfaceChanged.
                                        camrotate = rotationdgree; // setting initial camrotate value here
									
									}
				catch (Exception exception)
				{
					exception.printStackTrace();
				}
			
			nSetMirrorMode( this.modulePtr, -1, isFrontCam ? 1 : 0 );	// Mirror front camera
		}
	}

	/**
	 * stopCapture
	 * 
	 * Stop Android local camera capture
	 */
	private final void stopCapture()
	{
		// Setting -1 makes the next surfaceChanged restart the capture instead of only rotating.
		this.camrotate = -1; // reset Camrotate value
		if (this.cam != null)
		{
			cam.stopPreview();
			cam.release();
			this.cam = null;
		}
		// Called even when modulePtr is 0 or no camera was open.
		nStopCapture(this.modulePtr);
	}

	
	/**
	 * ssChangeCaptureFlags
	 * 
	 * Setup different capture mode
	 * 
	 * @param nSendFlags
	 * 	Capture flags
	 */
	public void ssChangeCaptureFlags( int nSendFlags )
	{
		// Only going from sending to sending nothing stops the camera. Other flag changes leave
		// capture running.
		if ( this.doCapture != 0 && nSendFlags == 0 )
			stopCapture();
		
		this.doCapture = nSendFlags;
		nDoSend( this.modulePtr, this.doCapture );
	}
	
	/**
	 * ssStartCapture
	 * 
	 * Set different capture mode if holder is changed
	 * 
	 * @param pPreview
	 * 	Capture preview
	 */
	public final void ssStartCapture( SurfaceView pPreview, int nSendFlags, boolean startnow)
	{
		stopCapture();			// Stop old capture

		// Cleared so that surfaceChanged from an old preview no longer matches captureHolder.
		this.captureHolder = null;
		
		if ( nSendFlags != this.doCapture )
		{
			this.doCapture = nSendFlags;
			nDoSend( this.modulePtr, this.doCapture );
		}
		
		// Video takes precedence. Audio is started here only when no video preview is given;
		// otherwise startCapture starts audio with the camera.
		if ( pPreview != null && (this.doCapture & eSendVideo) > 0)
		{
			this.captureHolder = pPreview.getHolder();

			// Start new capture
			if (startnow)
				startCapture();
		}
		else if ( (this.doCapture & eSendAudio ) > 0 )
		{
			// No camera but audio only
			nStartCapture( this.modulePtr, this.audioCodec );
		}
	}
	
	/**
	 * ssStopCapture
	 * Stop local capture completely
	 */
	public final void ssStopCapture()
	{
		ssStartCapture( null, 0, false );
	}
	
	
	/**
	 * ssLogout
	 * Leaving connect
	 */
	public final void ssLogout()
	{
		nLogout( this.modulePtr );		// Disconnect from media server
	}
	
	/**
	 * ssLogin
	 * 
	 * User login
	 * 
	 * @param pUserId
	 * 	User ID
	 */
	public final void ssLogin( String pUserId )
	{
		nLogin( this.modulePtr, pUserId );		// Connect to media server
	}

	/**
	 * ssJoinChannel
	 * 
	 * Join a room
	 * 
	 * @param pRoomId
	 * 	Room ID to join 
	 */
	public final void ssJoinChannel( long pRoomId, int pRoomMask, long[] pUserIds, int[] pUserMasks )
	{
		nJoin( this.modulePtr, pRoomId, pRoomMask, pUserIds, pUserMasks );	// Join room
	}
	
	public final void ssSetInVolume( float pVolume )
	{
		nSetInVolume( this.modulePtr, pVolume );	// Incoming volume
	}

	public final void ssSetSendMask( int videomask, int audiomask )
	{
		nSetSendMask( this.modulePtr, videomask, audiomask );	// Outgoing media (1. DJ video, 2. DJ audio, 4. My video, 8. My audio )
	}
	
	/**
	 * ssAssignChannelMask
	 * 
	 * Assign the current video and audio PIDX id to proposed channel possition ( channelpos ).
	 * This should be used to have other screen play remote video at same possition.
	 * For example binding DJ video to center screen always.
	 * 
	 * Use ssClearChannel functions to unbind from channel possition.
	 * 
	 * @param userid:	
	 * 	Party ID of which to bind to current position
	 * 	For example DJ id to sync DJ video. Or your own for preview.
	 * @param mask:
	 * 	Masks defining media at this possition. ie. all user media or all DJ audio etc.
	 * @param channelpos:
	 * 	Channel possition ( screen ). Ranges from 0-3.
	 */
	public final void ssAssignChannelMask( long userid, int mask, int channelpos )
	{
		if ( channelpos < 0 || channelpos >= maxInChannels )
			return;
		// Native code is called only when the user or the mask actually changes.
		if ( this.inuserids[channelpos] != userid || this.inusermask[channelpos] != mask )
		{
			this.inuserids[channelpos] = userid;
			this.inusermask[channelpos] = mask;
			nAssignChannelMask( this.modulePtr, userid, mask, channelpos );
		}
	}

	/**
	 * ssClearChannel
	 * 
	 * Clear all matching PIDX from all possitions
	 * 
	 * @param userid:
	 * 	UserID to be removed from all screens
	 */
	public final void ssClearChannel( long userid )
	{
		ssClearChannelMask(userid, -1);
	}

	/**
	 * ssClearChannelMask
	 * 
	 * Clear matching PIDX from all possitions
	 * 
	 * @param userid:
	 * 	Userid to be removed from screen
	 * @param mask:
	 * 	Remove only for the selected type. This lets me remove only the media ranges
	 * 	that is in use.
	 */
	public final void ssClearChannelMask( long userid, int mask )
	{
		// Remove from mirror list
		for ( int count=0;count<maxInChannels;count++)
			if( this.inuserids[count] == userid )
				if ( (this.inusermask[count] & mask) != 0 )
					this.inuserids[count] = 0;
		nClearChannelMask( this.modulePtr, userid, mask );		
	}


	/**
	 * ssClearChannelPos
	 * 
	 * Clear possition
	 * 
	 * @param channelpos:
	 * 	Possitioning whoose possition to clear.
	 */
	public final void ssClearChannelPos( int channelpos )
	{
		if ( channelpos < 0 || channelpos >= maxInChannels )
			return;
		this.inuserids[channelpos] = 0;
		nClearChannelPos( this.modulePtr, channelpos );		
	}

	/**
	 * ssClearChannels
	 * 
	 * Clear possitions
	 */
	public final void ssClearChannels()
	{
		for ( int pos=0; pos < maxInChannels; pos++ )
			ssClearChannelPos( pos );
	}
	
	/**
	 * ssUrlPlay
	 * 
	 * Start audio streaming from URL
	 * 
	 * @param purl:
	 * 	Url to connect to
	 */
	public final void ssUrlPlay( String purl )
	{
		nUrlPlay( this.modulePtr, purl );		
	}

	/**
	 * ssUrlStop
	 * 
	 * Stop streaming from URL
	 */
	public final void ssUrlStop()
	{
		nUrlStop( this.modulePtr );		
	}

	/**
	 * ssChangeDevice
	 * 
	 * Change to next camera device
	 */
	public final void ssChangeDevice()
	{
		// On a back camera whose torch is off, the first call turns on the torch instead of
		// switching cameras. The next call switches.
		if ( this.cam != null && !this.isFrontCam && !this.isOnLED )
		{
			ssToggleLED();
			return;
		}

		// Cycles through the camera ids, wrapping to 0 after the last one.
		this.cameraid = (this.cameraid+1) % Camera.getNumberOfCameras();
		if ( (this.doCapture & eSendVideo) > 0 )
			startCapture();
	}


	public boolean ssToggleLED()
	{
		if ( this.cam != null )
		{
       		Camera.Parameters  params = this.cam.getParameters();
            if (this.isOnLED)
            	params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            else
            	params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            this.cam.setParameters(params);
       		this.isOnLED = !this.isOnLED;
       		return this.isOnLED;
		}
		// Without a camera, true is returned although no torch changed.
		return true;
	}
	
	/**
	 * ssSetVideoSize
	 * 
	 * Set target capture size of camera. Camera may not be able to capture at this size
	 * 
	 * @param width
	 * @param height
	 */
	public final void ssSetVideoSize( int width, int height )
	{
		// Takes effect at the next startCapture; a running camera keeps its size.
		this.capWidth = width;
		this.capHeight = height;
	}

	public final void ssSetLayerMode(int layer, int options)
	{
		if(modulePtr != 0)
		{
			nSetLayerMode( modulePtr, layer, options );
		}
	}

	
	public final void ssStartViewCapture( View pview )
	{
		ssStopViewCapture();

		captureview = pview;
		captureview.setDrawingCacheEnabled(true);
		// View capture always sends both audio and video, whatever doCapture holds.
		nDoSend( this.modulePtr, eSendAudio | eSendVideo );
		// The first frame is taken after 1 s, so the view can build its drawing cache.
		mHandler.postDelayed(mCaptureViewTask, 1000);
	}
	
	public final void ssStopViewCapture()
	{
		// Removing the task first keeps a pending run from starting after captureview is reset.
		mHandler.removeCallbacks(mCaptureViewTask);
		if ( captureview != null )
			captureview.setDrawingCacheEnabled(false);
		captureview = null;
	}

	/**
	 * Set microphone volume
	 */
	public final void ssSetMicVolue( float volume )
	{
		if ( this.modulePtr != 0 )	
			nSetRecordVolume( this.modulePtr, volume );			// Set volume of microphone
	}

	//  Native main interface
	//
	public static final int eHiVideoStream = (1<<16);
	/**
	 * The audio stream bits below reuse these same bit values.
	 */
	public static final int eLoVideoStream = (1<<17);
	public static final int eSecondVideoStream = (1<<18);
	public static final int eCaptionVideoStream = (1<<20);
	public static final int eBoardVideoStream = (1<<19);

	public static final int eHiAudioStream = (1<<16);
	public static final int eLoAudioStream = (1<<17);
	
	
	private native long nCreateModule(AssetManager assetManager, String appIp, int appPort, String streamIp, int streamPort, String TemporaryDir);
	private native void nDestroyModule(long modulePtr);
	private native void nSetSendMask(long modulePtr, int videoMask, int audioMask);
	private native void nSetAudioMode(long modulePtr, int playdevice, int recorddevice, int audiotype );
	/**
	 * Takes the eSendAudio/eSendVideo bits, the same bits kept in doCapture.
	 */
	private native void nDoSend(long modulePtr, int doCapture);			// 0x01: audio, 0x02: video
	private native void nSetInVolume(long modulePtr, float volume);
	private native void nEncodeVideoFrame(long modulePtr, int nType, int nWidth, int nHeight, byte[] buffer);
	private native void nStartCapture( long modulePtr, int audiocodec );
	private native void nStopCapture(long modulePtr);
	public native void nSetSendBitrate(long modulePtr, int milliseconds, int audiobr, int videobr);
	private native void nAssignChannelMask(long modulePtr, long userid, int mask, int channelpos);
	private native void nClearChannelPos(long modulePtr, int channelpos);
	private native void nClearChannelMask(long modulePtr, long userid, int mask);
	private native void nClearChannels(long modulePtr);

	private native void nUrlPlay( long modulePtr, String purl );
	private native void nUrlStop( long modulePtr );

	private native void nLogin( long modulePtr, String userId );
	private native void nLogout( long modulePtr );
	private native void nJoin( long modulePtr, long roomId, int roomMask, long[] pUserIds, int[] pUserMasks );

	public native void nSetMirrorMode(long modulePtr, int channel, int mirror);
	private native void nSetGLSurface(long modulePtr, Surface surf);
	public native void nSetLayerMode(long modulePtr, int pos, int mode);
	private native void nSetLocalLayer(long modulePtr, float x, float y, float z, float width, float height, float angle);
	private native void nSetRemoteLayer(long modulePtr, int screenPos, float x, float y, float z, float width, float height, float angle);
	private native void nResumeGL(long modulePtr);
	private native void nPauseGL(long modulePtr);
	private native void nSetGLBackgroundColor(long modulePtr, float r, float g, float b, float a);
	public native void nSetCamRotation(long modulePtr, int ndeg );

	private native void nEncodeCaptureFrame(long modulePtr, int nType, int nWidth, int nHeight, int[] buffer);
	public native int nGetSendAbility( long modulePtr );

	public native void nStartProfile();
	public native void nStopProfile();

	public native void nSetAnimationTime(long modulePtr, int miliseconds);
	public native void nSetRecordVolume( long modulePtr, float volume );

	public native void nSetLayerBackgroundBitmap(long modulePtr, Bitmap ppbm, int nLayer );
	public native void nSetStretchMode(long modulePtr, int nax, int nay );

	public native void nGetVideoLayersInactivity(long modulePtr, byte[] buffer );		
	private native void nSetEchoBuffer(long modulePtr, int milliseconds );

	Bitmap mymbg = null;


	// List of mediacliental app media types
	public static final int ePeakMeter		= 0x0001;	// audio playback peaks

	public static final int eUserVideo		= 0x0040;	// user video
	public static final int eUserAudio		= 0x0080;	// user audio
	public static final int eOwnerVideo		= 0x0010;	// owner video
	public static final int eOwnerAudio		= 0x0020;	// owner audio

	public static final int eNV12			= 0;
	public static final int eNV21			= 1;
	public static final int eBGR565			= 8;
	public static final int eBGRA			= 9;


	// Play possition
	public static final int maxInChannels		= 4;		// Max input channels

	// Possition for playback media
	public static final int eDJVideo			= 0x0001;	// Video possition(all media)
	public static final int eDJAudio			= 0x0002;	// Audio possition(all media)
	public static final int eEmitorVideo		= 0x0004;	// Video possition(all media)
	public static final int eEmitorAudio		= 0x0008;	// Audio possition(all media)

	//
	// Set send flag in nSetSendMask
	public static final int eSendAudio	    = 0x0001;
	public static final int eSendVideo	    = 0x0002;
	
	public static final int eSendClient	    = 0x1000;	     // non-specified client
	public static final int eSendMobile	    = 0x2000;		// Android mobile
	public static final int eSendIPhone    = 0x4000;		// IPhone
	public static final int eSendMyself    = 0x8000;		// myself, for streaming my captured media

	//
	// Send callback results
	public static final int eCallbackSendDropVideo 		= 0x0001;
	public static final int eCallbackSendOK 	    = 0x0000;		// normal

	// Rotation
	public static final int eCamRotate0			=0x00;
	public static final int eCamRotate90		=0x01;
	public static final int eCamRotate180		=0x02;
	public static final int eCamRotate270		=0x03;

	// Audio formats
	public static final int eAudioEncoderAAC   = 0;
	public static final int eAudioEncoderAACLD = 1;
	public static final int eAudioEncoderSpeex = 2;

	// Layer stretching
	public static final int eStretchMax = 0;
	public static final int eStretchAspect = 1;
	public static final int eStretchFit = 2;


	// From interface
	public final void callbackSurfaceSize( int pos, int width, int height )
	{
		Log.d( TAG, "Surface: " + Integer.toString(pos) + " Size: " + Integer.toString(width) + "x" + Integer.toString(height)  );
	}

	public final void callbackSend( int id )
	{
	}

	public final void setAudioMode( int playout, int record, int echotype, int bufferlen )
	{
		if ( modulePtr != 0 )
		{
			nSetAudioMode( modulePtr, playout, record, echotype );
			// The audio codec becomes eAudioEncoderAAC on both branches; only the echo buffer
			// setting depends on echotype.
			if ( echotype == TvsClient.ePeakMeter )
			{
				nSetEchoBuffer( modulePtr, bufferlen );
			    this.audioCodec = eAudioEncoderAAC;
			}
			else
			{
			    this.audioCodec = eAudioEncoderAAC;
			}
		}
	}

	public final void callbackVod( int id, int type, int result, int error )
	{

	}

}
