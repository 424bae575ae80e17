/*
 * Plays a VAST video ad in a RelativeLayout that holds a SurfaceView, a centered play/pause button
 * and a hidden spinner, and fires the model's impression, error and tracking URLs as playback
 * moves on. When the surface is created, the player gets the picked media URL and prepares
 * asynchronously. onPrepared then sizes the surface and, with autoPlay, plays or waits for
 * visibility. Three loops follow: a quartile timer fires start and quartile events, a progress
 * timer detects hangs, and a 250 ms handler loop pauses or resumes by on-screen visibility. Errors
 * fire error URLs and release the player through closeStreaming.
 */
package garvizo.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.scriptedpapers.mediabutton.MaterialPlayPauseButton;

import garvizo.android.R;
import garvizo.android.util.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.nexage.sourcekit.util.HttpTools;
import org.nexage.sourcekit.vast.VASTPlayer;
import org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import org.nexage.sourcekit.vast.model.VASTModel;

public class EAVastPlayerView extends RelativeLayout implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback {

	// player constants:
	private static String TAG = "VastTeaserView";
	// ..timers
	private boolean isVideoPlaying = false;
	private static final long TOOLBAR_HIDE_DELAY = 3000;
	private static final long QUARTILE_TIMER_INTERVAL = 250;
	private static final long VIDEO_PROGRESS_TIMER_INTERVAL = 250;
	private Timer mToolBarTimer;
	private Timer mTrackingEventTimer;
	private Timer mStartVideoProgressTimer;
	/**
	 * Holds recent playback positions sampled by the progress timer. It is replaced with an empty
	 * list each time that timer starts.
	 */
	private LinkedList<Integer> mVideoProgressTracker = null;
	private final int mMaxProgressTrackingPoints = 20;
	// ..handler
	private Handler mHandler;
	/**
	 * Runs checkIfViewIsVisibleRunnable. A new handler is made each time startViewPositionTimer
	 * runs.
	 */
	private Handler mViewPositionHandler;
	// ..vast related
	private VASTModel mVastModel = null;
	private VASTPlayer mVastPlayer;
	/**
	 * Maps each event type to its tracking URLs. It is read once from the model in the constructor
	 * and looked up by processEvent.
	 */
	private HashMap<TRACKING_EVENTS_TYPE, List<String>> mTrackingEventMap;
	// ..media player related
	private MediaPlayer mMediaPlayer;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private MaterialPlayPauseButton mPlayPauseButton;
	private ImageButton mCloseButton;
	private int mVideoHeight;
	private int mVideoWidth;
	private int mScreenWidth;
	private int mScreenHeight;
	// ..other
	private boolean mIsVideoPaused = false;
	private boolean mIsPlayBackError = false;
	/**
	 * Keeps impressions to at most one firing per view, on the first real start of the player.
	 */
	private boolean mIsProcessedImpressions = false;
	/**
	 * Set on the first completion. Afterwards complete, pause and resume events are not fired
	 * again, and the quartile timer returns at once.
	 */
	private boolean mIsCompleted = false;
	private boolean mIsToolbarVisible = true;
	private boolean mDoNotConsiderTouchUp = false;
	private boolean autoPlay = true;
	/**
	 * Set by pause() and by every button click, and never cleared. Once it is true, the visibility
	 * loop no longer auto-starts playback, though it still pauses when the view leaves the screen.
	 */
	private boolean manualUserInteraction = false;
	private int mCurrentVideoPosition;
	/**
	 * Index of the next quartile event: 0 is start, 1 first quartile, 2 midpoint, 3 third
	 * quartile.
	 */
	private int mQuartile = 0;
	private ProgressBar mProgressBar;
	/**
	 * Passed to MediaPlayer.setVolume for both channels as an int, so 0 mutes and 1 is full
	 * volume.
	 */
	private int volume = 1; // from 0 to 1
	/**
	 * A random number used only in log lines to tell player instances apart.
	 */
	private double instanceId = Math.random();
	/**
	 * False until a URL is set and preparation has started. A later surfaceCreated then resumes
	 * instead of preparing again.
	 */
	private boolean mediaSourceSet;

	/**
	 * This constructor provides the easiest way to get the vastPlayer running.
	 * You just have to pass the context and the vastModel. For further
	 * configuration use the rest of the setters and getters (e.g.
	 * setAutoPlay).
	 * 
	 * @param context
	 *            - the context where the player is added
	 * @param vastModel
	 *            - the vastmodel which we got from nexage
	 */
	public EAVastPlayerView(Context context, VASTModel vastModel) {
		super(context);
		mVastModel = vastModel;
		// The tracking map is read before createUIComponents. A null model fails here.
		mTrackingEventMap = mVastModel.getTrackingUrls();
		createUIComponents();

	}

	/**
	 * Hook called each time startMediaPlayer really starts the player; it is empty here.
	 */
	protected void onMediaStart() {
	}

	/**
	 * Hook called at the end of every completion, after any complete event.
	 */
	protected void onMediaComplete() {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Each layout pass resyncs the button icon with the player's real state.
		if (isPlaying()) {
			mPlayPauseButton.setToPause();
		} else {
			mPlayPauseButton.setToPlay();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

		Logger.debug("entered onVideoSizeChanged -- (MediaPlayer callback)");
		mVideoWidth = width;
		mVideoHeight = height;
		Logger.debug("video size: " + mVideoWidth + "x" + mVideoHeight);

	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {

		Logger.debug("entered onCOMPLETION -- (MediaPlayer callback)");
		stopVideoProgressTimer();
		stopViewPositionTimer();
		stopToolBarTimer();
		
		isVideoPlaying = false;
		mPlayPauseButton.setToPlay();
		// complete fires at most once per view, and never after a playback error.
		if(!mIsPlayBackError && !mIsCompleted){
			mIsCompleted = true;
			processEvent(TRACKING_EVENTS_TYPE.complete);
		}
			
		onMediaComplete();
		

	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height) {

		Logger.debug(
				"entered surfaceChanged -- (SurfaceHolder callback) %s",
				surfaceHolder==mSurfaceHolder);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Logger.debug("entered surfaceDestroyed -- (SurfaceHolder callback)");

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Logger.debug("entered onPrepared called --(MediaPlayer callback) ....about to play %s %s",instanceId, isVideoPlaying);
		// Uses the size reported to onVideoSizeChanged. If no size has arrived yet, the surface
		// keeps its default layout.
		calculateAspectRatio();
		if (autoPlay) {
			Logger.debug("on prepared is view visibile %s",isViewVisible());
			if(isViewVisible()){
				startMediaPlayer();
				// A pause made before preparation finished is kept: the player starts and is
				// paused at once.
				if(mIsVideoPaused){
					mMediaPlayer.pause();
					mPlayPauseButton.setToPlay();
				}else{
					startVideoProgressTimer();
					mPlayPauseButton.setToPause();
				}
			}else{
				// Playback is not started here. The position timer started below starts it once at
				// least 90% of the view is on screen, unless the user has paused.
				mMediaPlayer.seekTo(1);
			}
			startViewPositionTimer();
		}else{
			mPlayPauseButton.setToPlay();
		}
		hideProgressBar();

		Logger.debug("current location in video:" + mCurrentVideoPosition);
		if (mCurrentVideoPosition > 0) {
			Logger.debug("seeking to location:" + mCurrentVideoPosition);
			mMediaPlayer.seekTo(mCurrentVideoPosition);
		}

		// Starts even without autoPlay. Its ticks do nothing while the position is still 0.
		startQuartileTimer();
		mPlayPauseButton.setVisibility(View.VISIBLE);

	}
	
	
	/**
	 * Custom method, allows to free resources
	 */
	public void cleanPlayerUp(){
		mHandler = null;
		Logger.debug("entered cleanPlayerUp");
		// The player is released before the timers stop. The quartile and progress tasks check for
		// a null player, so a tick in between returns early.
		cleanUpMediaPlayer();
		stopQuartileTimer();
		stopVideoProgressTimer();
		stopViewPositionTimer();
	}

	/**
	 * Custom method, allows starting the player
	 */
	public void play() {
		processPlaySteps();
	}

	/**
	 * Custom method, allows pausing the player
	 */
	public void pause() {
		// An explicit pause stops the visibility loop and blocks its auto-play for the rest of
		// this view's life.
		manualUserInteraction = true;
		stopViewPositionTimer();	
		processPauseSteps();
		
	}
	
	/**
	 * Delegates to media player, if available
	 */
	public int getCurrentPosition() {
		if (mMediaPlayer != null)
			return mMediaPlayer.getCurrentPosition();
		return 0;
	}

	/**
	 * Delegates to media player, if available
	 */
	public int getDuration() {
		if (mMediaPlayer != null)
			return mMediaPlayer.getDuration();
		return 0;
	}

	/**
	 * Delegates to media player, if available
	 */
	public boolean isPlaying() {
		if (mMediaPlayer != null) {
			try{
				// An IllegalStateException from the player is treated as not playing.
				return mMediaPlayer.isPlaying();
			}catch(IllegalStateException e){}
		}
		return false;
	}

	/**
	 * Delegates to media player, if available
	 */
	public void start() {
		startMediaPlayer();
	}

	private void createUIComponents() {
		createSurface();
		createMediaPlayer();
		createPlayPauseButton();
		createProgressBar();
	}

	protected void startMediaPlayer() {
		// A start on a player that is already playing is skipped, so onMediaStart and the
		// impression check run only on a real start.
		if (!isPlaying()) {
			mMediaPlayer.start();
			isVideoPlaying = true;
			onMediaStart();
			mMediaPlayer.setVolume(volume, volume);
			if(!mIsProcessedImpressions){
				processImpressions();
			}
		}
	}


	private void createProgressBar() {

		RelativeLayout.LayoutParams supportParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		supportParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		mProgressBar = new ProgressBar(getContext());
		mProgressBar.setLayoutParams(supportParams);
		addView(mProgressBar);

		mProgressBar.setVisibility(GONE);
	}

	private void showProgressBar() {

		mProgressBar.setVisibility(VISIBLE);

	}

	private void hideProgressBar() {

		mProgressBar.setVisibility(GONE);

	}

	private void createSurface() {
		mSurfaceView = new SurfaceView(getContext());
		mSurfaceHolder = mSurfaceView.getHolder();
		// The view registers itself as the holder's callback, so surfaceCreated drives loading.
		mSurfaceHolder.addCallback(this);
		addView(mSurfaceView);

	}

	private void createMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaSourceSet = false;
	}

	private void createPlayPauseButton() {

		mPlayPauseButton = new MaterialPlayPauseButton(getContext());
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.video_play_pause_width), 
				(int) getResources().getDimension(R.dimen.video_play_pause_height));
		layout.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
		mPlayPauseButton.setLayoutParams(layout);

		mPlayPauseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				playPauseButtonClicked();
			}
		});
		addView(mPlayPauseButton);

	}

	public void activateButtons(boolean active){
		mIsToolbarVisible = active;
		// Only the alpha is animated; the button's visibility and click listener stay as they are.
		mPlayPauseButton.animate().alpha(active?1f:0f);
	}

	public void closeStreaming() {
		Logger.debug("entered closestreaming()");
		cleanPlayerUp();
		// close is not fired after an error. onError calls this method after it has fired the
		// error URLs.
		if(!mIsPlayBackError){
			processEvent(TRACKING_EVENTS_TYPE.close);
		}
		Logger.debug("leaving closeClicked()");
	}

	private void playPauseButtonClicked() {
		manualUserInteraction = true;
		Logger.debug("entered playPauseClicked");

		if (mMediaPlayer == null) {
			Logger.debug("mMediaPlayer is null when playPauseButton was clicked");
			return;
		}
		
		boolean isPlaying = mMediaPlayer.isPlaying();
		Logger.debug("isPlaying:" +isPlaying);
		// A playing video pauses. A paused one resumes and fires resume unless it has completed.
		// Any other state plays from the current position.
		if (isPlaying) {

			pause();

		} else if (mIsVideoPaused) {
	
			play();
			if(!mIsCompleted)
				processEvent(TRACKING_EVENTS_TYPE.resume);
		} else {
			processPlaySteps();
			// This branch covers a first start or a replay after completion. mQuartile resets, but
			// startQuartileTimer returns early once mIsCompleted is set, so a replay fires no
			// quartile events.
			mQuartile = 0;
			startQuartileTimer();
		}

	}

	private void processPauseSteps() {
					
		mIsVideoPaused = true;
		isVideoPlaying = false;
		if(mMediaPlayer!=null){
			mMediaPlayer.pause();
		}
			
		Logger.debug("entered process pause steps");
		stopVideoProgressTimer();
		stopToolBarTimer();
		// new Handler() binds to the calling thread's Looper, so this must run on a Looper thread
		// such as the main thread. The icon changes 10 ms later.
		new Handler().postDelayed(new Runnable(){
			@Override
		    public void run(){
		        mPlayPauseButton.setToPlay();
		    }
		}, 10);
		if(!mIsCompleted)
			processEvent(TRACKING_EVENTS_TYPE.pause);
	}

	private void processPlaySteps() {

		mIsVideoPaused = false;
		isVideoPlaying = true;
		startMediaPlayer();
		mPlayPauseButton.setToPause();
		startVideoProgressTimer();

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		Logger.debug("surfaceCreated -- (SurfaceHolder callback)");

			try {
				// The player is null after closeStreaming or cleanPlayerUp. A new player resets
				// mediaSourceSet, so the source is prepared again and the spinner shows until
				// onPrepared hides it.
				if (mMediaPlayer == null) {
					showProgressBar();
					createMediaPlayer();
				}
				mMediaPlayer.setDisplay(mSurfaceHolder);
				if(!mediaSourceSet){
					String url = mVastModel.getPickedMediaFileURL();
					Logger.debug("URL for media file:" + url);
					mMediaPlayer.setDataSource(url);
					mMediaPlayer.prepareAsync();
					mediaSourceSet = true;
				}else{
					// The surface was recreated for a source that is already set, so it only needs
					// playing again or the button shown.
					if(autoPlay){
						play();
					}else{
						activateButtons(true);
					}
				}
			}catch (Exception e) {
				// Failures are handled as a playback error: error URLs fire and the player closes.
				Logger.debug("surface created error: %s",e.getMessage());
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
	}

	/**
	 * Uses the width and height of the video to set the surfaceView to an
	 * appropriate size while maintaining aspect ration The logic is: 1.
	 * Determine the ratio to scale the width and height. We use the math.min
	 * between the widthRatio and heightRatio because its the smaller of the two 
	 * and scale then apply the smaller ratio to both the width and height to 
	 * insure uniformity. This always leaves us with one direction the full
	 * length. This ensures the codec library has enough info to proper letter
	 * the video in the open space.
	 */
	private void calculateAspectRatio() {

		Logger.debug("entered calculateAspectRatio");
		// A zero size means no size has been reported yet, and it would make the ratios below
		// divide by zero.
		if (mVideoWidth == 0 || mVideoHeight == 0) {
			Logger.debug("mVideoWidth or mVideoHeight is 0, skipping calculateAspectRatio");
			return;
		} else {

			getResources().getDisplayMetrics();
			mScreenWidth = getWidth();
			mScreenHeight = getHeight();

			Logger.debug("calculating aspect ratio");
			double widthRatio = mScreenWidth * 1.0 / mVideoWidth;
			double heightRatio = mScreenHeight * 1.0 / mVideoHeight;
			// The smaller ratio fits the whole video. For an 800x800 view and a 1600x900 video,
			// the ratios are 0.5 and 0.889, so the scale is 0.5 and the surface is 800x450,
			// centered, with bands above and below.
			double scale = Math.min(widthRatio, heightRatio);

			int surfaceWidth = (int) (scale * mVideoWidth);
			int surfaceHeight = (int) (scale * mVideoHeight);

			LayoutParams layout = new LayoutParams(surfaceWidth, surfaceHeight);
			layout.addRule(RelativeLayout.CENTER_IN_PARENT);

			mSurfaceView.setLayoutParams(layout);
			mSurfaceHolder.setFixedSize(surfaceWidth, surfaceHeight);

			Logger.debug(" screen size: " + mScreenWidth + "x" + mScreenHeight);
			Logger.debug(" video size:  " + mVideoWidth + "x" + mVideoHeight);
			Logger.debug(" widthRatio:   " + widthRatio);
			Logger.debug(" heightRatio:   " + heightRatio);
			Logger.debug("surface size: " + surfaceWidth + "x" + surfaceHeight);
		}
	}

	private void cleanUpMediaPlayer() {

		Logger.debug("entered cleanUpMediaPlayer ");
		if (mMediaPlayer != null) {
			// stop is called only when the player is playing. The listeners are removed before
			// release so no callback reaches this view afterward, and the null field is what the
			// timers and getters check.
			if(isPlaying()){
				isVideoPlaying = false;
				mMediaPlayer.stop();
			}
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnVideoSizeChangedListener(null);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		Logger.debug("entered onError -- (MediaPlayer callback)");
		// Set first so closeStreaming skips the close event and a later completion fires no
		// complete event.
		mIsPlayBackError = true;
		Logger.debug("Shutting down Activity due to Media Player errors: WHAT:"
				+ what + ": EXTRA:" + extra + ":");
		processErrorEvent();
		closeStreaming();

		// Returning true marks the error as handled, so the MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * When we encounter a playback error, we send error tracking urls to each
	 * error url in the vastModel from the response, so the appropriate parties
	 * can be notified.
	 */
	private void processErrorEvent() {
		Logger.debug("entered processErrorEvent");
		List<String> errorUrls = mVastModel.getErrorUrl();
		fireUrls(errorUrls);
	}

	private void processImpressions() {
		Logger.debug("entered processImpressions");
		mIsProcessedImpressions = true;
		List<String> impressions = mVastModel.getImpressions();
		fireUrls(impressions);
	}

	private void fireUrls(List<String> urls) {

		Logger.debug("entered fireUrls");
		// A null list is only logged; otherwise each URL goes to HttpTools.httpGetURL in list
		// order.
		if (urls != null) {
			for (String url : urls) {
				Logger.debug("\tfiring url:%s", url);
				HttpTools.httpGetURL(url);
			}
		} else {
			Logger.debug("\turl list is null");
		}
	}

	private void startQuartileTimer() {

		Logger.debug("entered startQuartileTimer");
		// Restarting cancels any earlier quartile timer, so only one runs at a time.
		stopQuartileTimer();
		if(mIsCompleted){
			Logger.debug("ending quartileTimer because the video has been replayed");
			return;
		}
		// The duration is read once when the timer starts. A zero duration makes the division
		// below throw, and the catch then cancels this task.
		final int videoDuration = mMediaPlayer.getDuration();
		mTrackingEventTimer = new Timer();
		mTrackingEventTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				int percentage = 0;
				if(mMediaPlayer != null){
					try {
						int curPos = mMediaPlayer.getCurrentPosition();
						// Position 0 means playback has not begun, so the tick is skipped and
						// start does not fire early.
						if (curPos == 0){
							return;
						}else{
							percentage = (100 * curPos) / videoDuration;
						}
					} catch (Exception e) {
						Logger.error("mediaPlayer.getCurrentPosition exception: %s",e.getMessage());
						cancel();
						return;
					}
					
					// Each tick fires at most one event. For a 20000 ms video at 5200 ms,
					// percentage is 26, which reaches 25 * 1 when mQuartile is 1, so firstQuartile
					// fires and mQuartile becomes 2.
					if (percentage >= 25 * mQuartile) {
						if (mQuartile == 0) {
							Logger.debug("Video at start: (%s%%)",percentage);
							processEvent(TRACKING_EVENTS_TYPE.start);
						} else if (mQuartile == 1) {
							Logger.debug("Video at first quartile: (%s%%)",percentage);
							processEvent(TRACKING_EVENTS_TYPE.firstQuartile);
						} else if (mQuartile == 2) {
							Logger.debug("Video at midpoint: (%s%%)",percentage);
							processEvent(TRACKING_EVENTS_TYPE.midpoint);
						} else if (mQuartile == 3) {
							Logger.debug("Video at third quartile: (%s%%)",percentage);
							processEvent(TRACKING_EVENTS_TYPE.thirdQuartile);
							// After the third quartile the timer cancels itself, and mQuartile
							// still advances to 4.
							stopQuartileTimer();
						}
						mQuartile++;
					}					
				}
			}
		}, 0, QUARTILE_TIMER_INTERVAL);
	}

	private void stopQuartileTimer() {

		if (mTrackingEventTimer != null) {
			mTrackingEventTimer.cancel();
			mTrackingEventTimer = null;
		}
	}

	private void startVideoProgressTimer() {

		Logger.debug("entered startVideoProgressTimer");
		stopVideoProgressTimer();
		mStartVideoProgressTimer = new Timer();
		// The new task runs every 250 ms from time 0 on the Timer's own thread.
		mVideoProgressTracker = new LinkedList<Integer>();
		final int mMaxProgressTrackingPoints = 19;
		mStartVideoProgressTimer.schedule(new TimerTask() {
			int maxAmountInList = mMaxProgressTrackingPoints;

			@Override
			public void run() {

				if (mMediaPlayer == null) {
					return;
				}

				// no progress between the oldest and newest sample means the video hangs
				if (mVideoProgressTracker.size() == maxAmountInList) {
					int firstPosition = mVideoProgressTracker.getFirst();
					int lastPosition = mVideoProgressTracker.getLast();
					// With 19 samples taken 250 ms apart, the window spans 4.5 s. If the newest
					// position is not past the oldest, the video counts as hung. While it
					// progresses, the oldest sample is dropped and the new one added, so the
					// window stays at 19.
					if (lastPosition > firstPosition) {
						Logger.verbose("video progressing (position:"+ lastPosition + ") %s",instanceId);
						mVideoProgressTracker.removeFirst();
					} else {
						// The hang is found on the Timer thread. The error URLs and the close of
						// the player, without firing close, run on the main thread, as its other uses do.
						Logger.debug("detected video hang");
						mIsPlayBackError = true;
						stopVideoProgressTimer();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								processErrorEvent();
								closeStreaming();
							}
						});
					}
				}
				// An exception from getCurrentPosition is ignored, so that tick adds no sample.
				try {
					int curPos = mMediaPlayer.getCurrentPosition();
					mVideoProgressTracker.addLast(curPos);
				} catch (Exception e) {
					;
				}
			}
		}, 0, VIDEO_PROGRESS_TIMER_INTERVAL);
	}

	private void stopToolBarTimer() {

		Logger.debug("entered stopToolBarTimer");
		if (mToolBarTimer != null) {
			mToolBarTimer.cancel();
			mToolBarTimer = null;
		}
	}

	private void stopVideoProgressTimer() {

		Logger.debug("entered stopVideoProgressTimer");
		if (mStartVideoProgressTimer != null) {
			mStartVideoProgressTimer.cancel();
		}
	}
	
	private void startViewPositionTimer(){
		Logger.debug("entered startViewPositionTimer,%s", instanceId);
		mViewPositionHandler = new Handler();
        // The first visibility check runs after 250 ms.
        mViewPositionHandler.postDelayed(checkIfViewIsVisibleRunnable, VIDEO_PROGRESS_TIMER_INTERVAL);
	}
	
	Runnable checkIfViewIsVisibleRunnable = new Runnable() {
        public void run() {
            
            // The runnable is reposted before the check, so the loop keeps running every 250 ms
            // until stopViewPositionTimer removes it.
            mViewPositionHandler.postDelayed(this, VIDEO_PROGRESS_TIMER_INTERVAL);
            checkIfViewIsVisible();
        }
    };
    
    private void stopViewPositionTimer(){
    	Logger.debug("entered stopViewPositionTimer");
		if (mViewPositionHandler != null) {
			mViewPositionHandler.removeCallbacks(checkIfViewIsVisibleRunnable);
		}
    }
    
    /**
     * This method check if view is in current viewport (used to stop video if is outside viewport)
     */
    private boolean isViewVisible(){
    	
    	if(isShown()){
    		
    	    Rect actualPosition = new Rect();
    	    // This gives the clipped on-screen part of the view. False means none of it is
    	    // visible.
    	    boolean isVisible = getGlobalVisibleRect(actualPosition);
 
			if (!isVisible) {
				return false;
			}

			// For a 1000x500 view, the full drawing area is 500000. With 1000x460 on screen,
			// 460000 exceeds 450000 and counts as visible, while 1000x450 does not.
			Rect screen = new Rect();
			getDrawingRect(screen);

			// visible when more than 90% of the view's area is on screen
			return actualPosition.width() * actualPosition.height() > screen.width() * screen.height() * 0.9;
		}else return false;
		
    }
    private void checkIfViewIsVisible(){
    	
    	// Leaving the screen pauses without setting manualUserInteraction, so the loop can resume
    	// playback when the view comes back.
    	if(!isViewVisible()){
    		if(isPlaying()){
    			processPauseSteps();
    		}
    	}else if(autoPlay && !isPlaying() && !manualUserInteraction && !isVideoPlaying){
			processPlaySteps();
    		
    	}
    }

	/**
	 * When we reach an important point in the video, we loop through the
	 * tracking urls and send a get to each
	 * 
	 * @param eventName
	 *            -value of the event tag in the vast response
	 */
	private void processEvent(TRACKING_EVENTS_TYPE eventName) {

		Logger.debug("entered Processing Event: " + eventName);
		// An event type with no URLs in the map yields null, which fireUrls only logs.
		List<String> urls = mTrackingEventMap.get(eventName);
		fireUrls(urls);

	}

	/**
	 * @return the autoPlay
	 */
	public boolean isAutoPlay() {
		return autoPlay;
	}

	/**
	 * @param autoPlay
	 *            the autoPlay to set
	 */
	public void setAutoPlay(boolean autoPlay) {
		// This is read in onPrepared and surfaceCreated, so it must be set before those run to
		// take effect.
		this.autoPlay = autoPlay;
	}

	public void setVolume(int volume) {
		this.volume = volume;
		// This needs a live player; after cleanPlayerUp or closeStreaming, mMediaPlayer is null.
		mMediaPlayer.setVolume(volume,volume);
	}
	
	
}
