/*
 * Runs a location-guided audio tour on a map. It turns the story's checkpoints into map markers
 * and a matching chapter list, then uses the device's location fixes to lead the user to each
 * checkpoint in order. Inside a checkpoint's zone the chapter's voice audio can be started, and
 * the end of that audio advances to the next checkpoint and draws a walking route to it. The
 * reached index is saved in SharedPreferences, so a later session can resume from it. Three
 * MediaPlayers share the mPlaying* flags, which decide what is paused and resumed: a spoken
 * reminder interrupts the chapter audio or the music and restarts it when it ends.
 */
package com.minerix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.minerix.R;
import com.minerix.adapters.LocatorListAdapter;
import com.minerix.beans.CheckpointItem;
import com.minerix.beans.LocatorListItemBean;
import com.minerix.beans.LocatorMarkerBean;
import com.minerix.common.BaseFragment;
import com.minerix.services.StoryDetailsResponse;
import com.minerix.utils.MapsDirection;
import com.minerix.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.w3c.dom.Document;

public class LocatorFragment extends BaseFragment {
	
	/**
	 * Used as the log tag and returned by getFragmentTag.
	 */
	public static final String TAG = LocatorFragment.class.getSimpleName(); 
	
	/**
	 * Only the background music obeys this flag; chapter audio and reminders ignore it.
	 */
	private boolean mMuteMusic;
	
	private ListView mList; 
	/**
	 * True while fixes stay within the zone of the current marker; it is set on the first fix
	 * inside and cleared on the first fix outside.
	 */
	private boolean mEnteredLocation; 
	/**
	 * Built in initChaptersList with one item per marker in mMarkers order, so an adapter position
	 * is also a marker index.
	 */
	private ArrayList<LocatorListItemBean> mChaptersList = new ArrayList<LocatorListItemBean>(); 
	private LocatorListAdapter mAdapter; 
	/**
	 * Chapter voice player; playMarker replaces it with a new instance for each chapter.
	 */
	private MediaPlayer mAudioPlayer; 
	/**
	 * Reminder player; each reminder creates a new one, and its completion listener releases it.
	 */
	private MediaPlayer mNotificationsPlayer; 
	/**
	 * Looping music player, recreated by playBackgroundSound after the old one is released.
	 */
	private MediaPlayer mBackgroundPlayer;
	private GoogleMap mMap; 
	private SupportMapFragment mMapFragment; 
	/**
	 * Rebuilt by initMarkers in checkpoint_data order; mPlayingMarkerIndex indexes into it.
	 */
	private ArrayList<LocatorMarkerBean> mMarkers = new ArrayList<LocatorMarkerBean>(); 
	/**
	 * Null means the next location fix picks the marker at mPlayingMarkerIndex and routes to it
	 * without advancing.
	 */
	private LocatorMarkerBean mCurrentMarker; 
	/**
	 * Index of the checkpoint being walked to, saved as "markerIndex" each time it advances.
	 */
	private int mPlayingMarkerIndex = 0; 
	private ImageView mBtnMuteUnmute; 
	private ImageView mBtnPlayPause, mBtnShare; 
	private boolean mPlayingAudio, mPlayingNotification, mPlayingBackground; 
	/**
	 * Guards against overlapping camera moves: a request made while an animation runs is dropped,
	 * not queued.
	 */
	private boolean mAnimating; 
	/**
	 * Keeps the location listener idle until checkForSession has settled which marker to start
	 * from.
	 */
	private boolean mCanStart = false; 
	/**
	 * Set on entering a zone while no chapter audio plays, so the next play tap starts the chapter
	 * instead of toggling pause.
	 */
	private boolean mPlayWaitingStart = false; 
	private boolean mFirstChapter = true;

	//check if user is moving
	private Location mLastLocation; 
	/**
	 * Time of the last fix that moved a positive distance, starting the one-minute stillness
	 * timer.
	 */
	private long mLastMove = 0;
	/**
	 * Time of the last reminder, or of a chapter starting or ending; reminders need 30000 ms after
	 * it.
	 */
	private long mLastNotification = 0;
	/**
	 * Closest distance to the current marker seen since navigateToMarker reset it to
	 * Integer.MAX_VALUE.
	 */
	private double mLastDistance = Integer.MAX_VALUE;

	/**
	 * Private preferences file holding "language" and "markerIndex".
	 */
	private SharedPreferences mPreferences;
	
	/**
	 * Folder prefix for voice assets, for example "en/orientamento_3.m4a"; it defaults to "en".
	 */
	private String mLanguage;

    private StoryDetailsResponse mStoryDetails;

    /**
     * The story travels as a Serializable argument under "story", which onCreate reads back, so
     * this is the way to build the fragment.
     */
    public static LocatorFragment newInstance(StoryDetailsResponse storyDetails) {
        LocatorFragment frg = new LocatorFragment();
        Bundle b = new Bundle();
        b.putSerializable("story", storyDetails);
        frg.setArguments(b);
        return frg;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // getArguments() is null unless the fragment was built by newInstance, and the cast
        // expects the same "story" key.
        mStoryDetails = (StoryDetailsResponse) getArguments().getSerializable("story");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState); 
		
		mContentView = inflater.inflate(R.layout.locator_fragment, container, false);
		
		//check last playing status
		mPreferences = getActivity().getSharedPreferences("MineRix", Context.MODE_PRIVATE);
		mLanguage = mPreferences.getString("language", "en"); 

		// Players exist from the start so that onPause, onResume and onDestroyView always have an
		// object to call, even before any audio loads.
		mAudioPlayer = new MediaPlayer();
		mNotificationsPlayer = new MediaPlayer();
		mBackgroundPlayer = new MediaPlayer(); 
		
		// The map is a child fragment in R.id.map_root, so everything that needs mMap waits for
		// onMapReady.
		mMapFragment = SupportMapFragment.newInstance();
		FragmentTransaction fragmentTransaction = getChildFragmentManager()
		    .beginTransaction();
		fragmentTransaction.add(R.id.map_root, mMapFragment);
		fragmentTransaction.commit();

		Calendar cal = Calendar.getInstance(Locale.ITALIAN);
		// Starting the clock now keeps the stillness reminder from firing within the first minute.
		mLastMove = cal.getTimeInMillis();
		
		LocationManager locationManager=(LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        
        // A disabled GPS provider only raises a toast; the map and listener are set up anyway.
        if (!enabled) {
            Toast toast = Toast.makeText(getActivity(), R.string.enable_gps, Toast.LENGTH_LONG);
            toast.show();
        }
		
		// The order matters: initChaptersList reads mMarkers, which initMarkers fills, and
		// checkForSession checks the saved index against mMarkers.size().
		mMapFragment.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap map) {
				mMap = map; 
				
				// initMarkers  
				initMarkers(); 
				initChaptersList();
				
				//check if continue from saved state
				checkForSession(); 
				
				//animate to the default location
				animateToLocation(new LatLng(43.7733851, 11.2549567));
				
				mMap.setMyLocationEnabled(true);
				mMap.setBuildingsEnabled(true); 
				mMap.getUiSettings().setZoomControlsEnabled(true);
				mMap.getUiSettings().setMapToolbarEnabled(false);

				// The state machine of the tour: each fix updates the stillness timer, then picks
				// the current marker or compares the distance to it against the zone radius.
				mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
					
					@Override
					public void onMyLocationChange(Location location) {

						// No fix is used before mCanStart, and mLastLocation stays null, so the
						// first fix after starting skips the movement check.
						if (mCanStart) {				
							if (mLastLocation != null) {
								// Any positive distance counts as moving. For example, with the
								// last move at t=0 and the last reminder older than 30 s, a still
								// fix at t=61 s plays a reminder and the next still fix waits
								// until after t=91 s.
								double distMiles = Utils.distance(location.getLatitude(), location.getLongitude(), mLastLocation.getLatitude(), mLastLocation.getLongitude(), ' ');
								Calendar cal = Calendar.getInstance(Locale.ITALIAN);
								if (distMiles > 0) {
									mLastMove = cal.getTimeInMillis();
									Log.v(TAG, "Is moving... " + distMiles);
								}
								else {
									Log.v(TAG, "Don't moving...");
									//check if stopped for at least minute
									if (cal.getTimeInMillis() > mLastMove + 60000) {
										//if so and until thirty seconds passes again, reminder it
										if (cal.getTimeInMillis() > mLastNotification + 30000) {
											// playMoveSound does nothing while chapter audio or
											// another reminder plays, yet the timestamp below is
											// still updated.
											playMoveSound(); 
											mLastNotification = cal.getTimeInMillis(); 
										}
									}
								}
							}
							mLastLocation = location; 
							
							Log.v(TAG, "onMyLocationChange latitude:" + location.getLatitude() + " - current:" + mCurrentMarker); 
							
							// With no current marker, route to the marker at the current index
							// without advancing it.
							if (mCurrentMarker == null) {
								navigateToMarker(location, false);
							}
							else {
							
								double distanceFromCurrent = Utils.distance(mCurrentMarker.getMarker().getPosition().latitude, 
										mCurrentMarker.getMarker().getPosition().longitude, 
										location.getLatitude(), 
										location.getLongitude(), 'K');

								// Under 0.06 in Utils.distance's 'K' unit counts as inside the
								// zone. Entering only enables the play button; the chapter never
								// starts on its own.
								if (distanceFromCurrent < 0.06) {
									//checking if first entrance
									if (!mEnteredLocation) {
										Log.v(TAG, "onLocationChanged ENTER location!"); 
										
										mEnteredLocation = true;
										
										if (!mPlayingAudio) {
											mBtnPlayPause.setImageResource(R.drawable.play_voice_green);
											mBtnPlayPause.setAlpha(1.0f);
											mBtnPlayPause.setEnabled(true);
											mPlayWaitingStart = true; 
										}
									}
									else {
										Log.v(TAG, "onLocationChanged INTO location!"); 
									}
								}
								else {
									//checking if coming from inside location (one shot event)
									if (mEnteredLocation) {
										Log.v(TAG, "onLocationChanged EXITING location! Go to next chapter. IsFirst:" + mFirstChapter); 
										mEnteredLocation = false;
									}
									else {
										Log.v(TAG, "onLocationChanged OUT OF location! Checking for distance. DistanceFromCurrent:" + distanceFromCurrent + "   lastDistance:" + mLastDistance); 

										//check if increasing outside location
										if (distanceFromCurrent > mLastDistance + 0.1) {
											Calendar cal = Calendar.getInstance(Locale.ITALIAN);
											//if so and until thirty seconds passes again, reminder it
											if (cal.getTimeInMillis() > mLastNotification + 30000) {
												playOrienteeringSound(); 
												mLastNotification = cal.getTimeInMillis(); 
											}
										}
	
										//reminder original location 
										if (distanceFromCurrent < mLastDistance) {
											mLastDistance = distanceFromCurrent;
										}
									}
								}
							}
						}
					}
				});
			}
		});

		mList = (ListView) mContentView.findViewById(R.id.list); 
		mBtnMuteUnmute = (ImageView) mContentView.findViewById(R.id.mute); 
		mBtnPlayPause = (ImageView) mContentView.findViewById(R.id.play); 
		mBtnShare = (ImageView) mContentView.findViewById(R.id.share); 
		
		mBtnPlayPause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first tap after entering a zone starts the chapter; later taps pause or
				// resume it. With no chapter and nothing waiting, a tap does nothing.
				if (mPlayWaitingStart) {
					playMarker(mCurrentMarker);
					mPlayWaitingStart = false; 
				}
				else {
					if (mPlayingAudio && mAudioPlayer.isPlaying()) {
						mAudioPlayer.pause(); 
						mBtnPlayPause.setImageResource(R.drawable.play_white);
					}
					else if (mPlayingAudio) {
						mAudioPlayer.start(); 
						mBtnPlayPause.setImageResource(R.drawable.pause_white);
					}
				}
			}
		});
		
		mBtnMuteUnmute.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The mute toggle pauses or starts only the music player, and only when music has
				// been started at least once.
				if (mMuteMusic) {
					mBtnMuteUnmute.setImageResource(R.drawable.mute_white);
					mMuteMusic = false; 
					if (mPlayingBackground)
						mBackgroundPlayer.start();
				}
				else {
					mBtnMuteUnmute.setImageResource(R.drawable.unmute_white);
					mMuteMusic = true;
					if (mPlayingBackground)
						mBackgroundPlayer.pause();
				}
			}
		});
		
		mBtnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shares the current marker's share text through a chooser; nothing happens while
				// no marker is current.
				if (mCurrentMarker != null) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, mCurrentMarker.getShare());
					startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
				}
			}
		});
		
		return mContentView; 
	}
	
	/**
	 * A saved index is offered only when it is above 1 and below mMarkers.size(). For example, 3
	 * with 5 markers opens the dialog, while 0, 1 or 5 starts silently at index 0. Either button
	 * clears the current marker and last fix, so the next fix routes to the chosen index, and
	 * Restart also saves 0.
	 */
	private void checkForSession() {
		final int lastSessionMarkerIndex = mPreferences.getInt("markerIndex", 0);
		
		if (lastSessionMarkerIndex > 1 && lastSessionMarkerIndex < mMarkers.size()) {
			AlertDialog.Builder miaAlert = new AlertDialog.Builder(getActivity());
			miaAlert.setTitle(getResources().getString(R.string.dialog_restart_continue));
			miaAlert.setMessage(getResources().getString(R.string.dialog_restart_from)+" "+mMarkers.get(lastSessionMarkerIndex).getMarker().getTitle()+"?");

			miaAlert.setPositiveButton(getResources().getString(R.string.dialog_continue), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mPlayingMarkerIndex = lastSessionMarkerIndex;
					mCurrentMarker = null;
					mLastLocation = null;
					mCanStart = true;

					dialog.dismiss();
				}
			});

			miaAlert.setNegativeButton(getResources().getString(R.string.dialog_restart), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mPlayingMarkerIndex = 0;
					mCurrentMarker = null;
					mLastLocation = null;
					
					SharedPreferences.Editor editor = mPreferences.edit();
	                editor.putInt("markerIndex", 0);
	                editor.commit();
	                
	                mCanStart = true;

					dialog.dismiss();
				}
			});

			AlertDialog alert = miaAlert.create();
			alert.show();
		}
		else
			mCanStart = true;
	}
	
	/**
	 * With increaseIndex set, the new index is saved and music starts before the marker is chosen,
	 * so a resumed session continues after the last chapter heard.
	 */
	private void navigateToMarker(Location currentLocation, boolean increaseIndex) {
		if (increaseIndex) {
			mPlayingMarkerIndex++;
			
			SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt("markerIndex", mPlayingMarkerIndex);
            editor.commit();
            
            playBackgroundSound(); 
		}
		
		if (mPlayingMarkerIndex < mMarkers.size()) {
			// Only markers before the new index lose their listening mark; the list item at the
			// same position is cleared too.
			for (int i = 0; i < mPlayingMarkerIndex; i++) {
				mMarkers.get(i).setIsListening(false);
				mAdapter.getItem(i).getMarker().setIsListening(false);
			}
			mAdapter.notifyDataSetChanged();
			
			mCurrentMarker = mMarkers.get(mPlayingMarkerIndex);
			// Resetting the closest distance keeps the drift reminder from comparing the new
			// marker against the old one.
			mLastDistance = Integer.MAX_VALUE; 
			
			Log.v(TAG, "navigateToMarker index:" + mPlayingMarkerIndex + "   marker:" + mCurrentMarker.getMarker().getTitle()); 
			
			// Before any fix there is no route to draw; with no current marker the first fix
			// navigates to this index without advancing it.
			if (currentLocation == null) {
				mCurrentMarker = null;
				return;
			}

			LatLng source = new LatLng(currentLocation.getLatitude(), 
					currentLocation.getLongitude());
			LatLng destination = new LatLng(mCurrentMarker.getMarker().getPosition().latitude, 
					mCurrentMarker.getMarker().getPosition().longitude);

			showPathToLocation(source, 
					destination, 
					mCurrentMarker.getWaypoint());
		}
		else {
			//TODO: end session here and reset?
			mBridge.switchTo(PlaceSelectorFragment.newInstance(), true);
		}
	}
	
	/**
	 * Plays one of ten spoken "wrong way" reminders at maximum music-stream volume, pausing the
	 * chapter audio or else the music. It is skipped while another reminder plays, and its
	 * completion restarts the chapter audio or the unmuted music.
	 */
	private void playOrienteeringSound() {
		if (!mPlayingNotification) {
			try {
				//force maxvolume
				AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                //pause whatever is playing while the notification plays
                if (mPlayingAudio)
                    mAudioPlayer.pause();
                else if (mPlayingBackground)
                    mBackgroundPlayer.pause();

			    mPlayingNotification = true; 

			    Random rand = new Random(); 
			    // nextInt(10) gives 0..9, so the files are numbered 1 to 10.
			    int randFile = rand.nextInt(10) + 1; 
				AssetFileDescriptor afd = getActivity().getAssets().openFd(mLanguage+"/orientamento_" + randFile + ".m4a");

				mNotificationsPlayer = new MediaPlayer();
				mNotificationsPlayer.reset();
				mNotificationsPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mNotificationsPlayer.setDataSource(
						afd.getFileDescriptor(), 
						afd.getStartOffset(), 
						afd.getLength());
				afd.close();
				mNotificationsPlayer.prepare();

				mNotificationsPlayer.start();
				
				// The listener is set after start(); the release and the flag reset happen only
				// there, so mPlayingNotification stays true until the clip ends.
				mNotificationsPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release(); 
						mPlayingNotification = false; 
						
						if (mPlayingAudio)
							mAudioPlayer.start();
						else if (mPlayingBackground && !mMuteMusic)
							mBackgroundPlayer.start();
					}
				});
			}
			catch (Exception e) {
				e.printStackTrace();
				// On a failure the flag is cleared so that a later reminder can try again.
				mPlayingNotification = false;
			}
		}
	}

	/**
	 * Same flow as playOrienteeringSound with the "attardarsi_" files, but it is also skipped
	 * while chapter audio plays.
	 */
	private void playMoveSound() {
		if (!mPlayingNotification && !mPlayingAudio) {
			try {
				//force maxvolume
				AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                //pause whatever is playing while the notification plays
                if (mPlayingAudio)
                    mAudioPlayer.pause();
                else if (mPlayingBackground)
                    mBackgroundPlayer.pause();

			    mPlayingNotification = true; 

			    Random rand = new Random(); 
			    int randFile = rand.nextInt(10) + 1; 
				AssetFileDescriptor afd = getActivity().getAssets().openFd(mLanguage+"/attardarsi_" + randFile + ".m4a");

				mNotificationsPlayer = new MediaPlayer();
				mNotificationsPlayer.reset();
				mNotificationsPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mNotificationsPlayer.setDataSource(
						afd.getFileDescriptor(), 
						afd.getStartOffset(), 
						afd.getLength());
				afd.close();
				mNotificationsPlayer.prepare();

				mNotificationsPlayer.start();
				
				mNotificationsPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release(); 
						mPlayingNotification = false; 
						
						if (mPlayingAudio)
							mAudioPlayer.start();
						else if (mPlayingBackground && !mMuteMusic)
							mBackgroundPlayer.start();
					}
				});
			}
			catch (Exception e) {
				e.printStackTrace();
				mPlayingNotification = false;
			}
		}
	}

	/**
	 * Starts the looping music only from index 1 on and only when no reminder or chapter plays.
	 * The file comes from the asset root, not the language folder, and mPlayingBackground is set
	 * even when muted so that unmuting can start it.
	 */
	private void playBackgroundSound() {
		if (!mPlayingNotification && !mPlayingAudio && mPlayingMarkerIndex > 0) {
			try {
				//force maxvolume
				AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

			    mPlayingBackground = true; 

				AssetFileDescriptor afd = getActivity().getAssets().openFd("background_long.m4a");

				// The previous music player is released before a new one replaces it, since this
				// runs on each advance.
				mBackgroundPlayer.release();
				mBackgroundPlayer = new MediaPlayer();
				mBackgroundPlayer.reset();
				mBackgroundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mBackgroundPlayer.setDataSource(
						afd.getFileDescriptor(), 
						afd.getStartOffset(), 
						afd.getLength());
				afd.close();
				mBackgroundPlayer.prepare();
				mBackgroundPlayer.setLooping(true);

				if (!mMuteMusic)
					mBackgroundPlayer.start();
				
				mBackgroundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release(); 
						mPlayingBackground = false; 
					}
				});
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts a marker's chapter audio at full volume and pauses the music. A null marker does
	 * nothing, and setting mLastNotification makes reminders wait 30 s after the start.
	 */
	private void playMarker(LocatorMarkerBean marker) {
		if (marker != null) {

			Calendar cal = Calendar.getInstance(Locale.ITALIAN);
			mLastNotification = cal.getTimeInMillis();
			
			try {
				//force maxvolume
				AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

				mPlayingAudio = true;

				//suspend background music
				if (mPlayingBackground)
					mBackgroundPlayer.pause(); 
				
				// The audio file is the marker's last URL segment under the language folder.
				AssetFileDescriptor afd = getActivity().getAssets().openFd(mLanguage+"/"+marker.getAudioName());

				mAudioPlayer = new MediaPlayer();
				mAudioPlayer.reset();
				mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mAudioPlayer.setDataSource(
						afd.getFileDescriptor(), 
						afd.getStartOffset(), 
						afd.getLength());
				afd.close();
				mAudioPlayer.prepare();

				mAudioPlayer.start();
				
				mBtnPlayPause.setImageResource(R.drawable.pause_white);
				mBtnPlayPause.setAlpha(1.0f);
				mBtnPlayPause.setEnabled(true);

				// The end of the chapter is what drives the tour forward, through onAudioFinished.
				mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						onAudioFinished(mp);
					}
				});
			}
			catch (Exception e) {
				e.printStackTrace();
				// A chapter that cannot be played ends at once, so the tour moves on.
				onAudioFinished(null);
				return;
			}

			// The listening mark goes on mCurrentMarker and the item at mPlayingMarkerIndex, so
			// callers must set both to the marker passed in, as the play button and list click do.
			mCurrentMarker.setIsListening(true);
			mAdapter.getItem(mPlayingMarkerIndex).getMarker().setIsListening(true);
			mAdapter.notifyDataSetChanged();

			Log.v(TAG, "PlayMarker " + marker.getMarker().getTitle() + "   file:"+marker.getAudioName());
		}
	}
	
	/**
	 * Greys out the play button until the next zone entry, releases the finished player, restarts
	 * the reminder clock and advances. If mLastLocation is null, the new marker is chosen on the
	 * next fix.
	 */
	private void onAudioFinished(MediaPlayer mp) {
		mBtnPlayPause.setImageResource(R.drawable.play_white);
		mBtnPlayPause.setAlpha(0.4f);
		mBtnPlayPause.setEnabled(false);

		if (mp != null)
			mp.release(); 
		
		mPlayingAudio = false;
		
		Calendar cal = Calendar.getInstance(Locale.ITALIAN);
		mLastNotification = cal.getTimeInMillis();

		navigateToMarker(mLastLocation, true); 
	}
	
	/**
	 * Each list item takes its title from the map marker and a fixed duration of 500.
	 */
	private void initChaptersList() {
		for (LocatorMarkerBean mark : mMarkers) {
			addLocatorListItem(mark, 500, mark.getDialogTitle(), mark.getInfo(), mark.getShare()); 
		}

		mAdapter = new LocatorListAdapter(getActivity(), 0, mChaptersList);
		mAdapter.setBridge(mBridge);

		// A tap jumps straight to that chapter: it moves the camera, releases any playing chapter,
		// makes the marker current and plays it at once, whatever the distance.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                LatLng dest = new LatLng(mMarkers.get(position).getMarker().getPosition().latitude, 
                        mMarkers.get(position).getMarker().getPosition().longitude);
                animateToLocation(dest);
                
                if (mPlayingAudio)
					mAudioPlayer.release();
				
				//get current - index (direct event)
                mCurrentMarker = mMarkers.get(position);
                mPlayingMarkerIndex = position;

                playMarker(mMarkers.get(position));
                
                // Clears every listening mark, then marks only the tapped chapter.
                for (int i = 0; i < mMarkers.size(); i++) {
					mMarkers.get(i).setIsListening(false);
					mAdapter.getItem(i).getMarker().setIsListening(false);
				}
				mMarkers.get(position).setIsListening(true);
				mAdapter.getItem(position).getMarker().setIsListening(true);
				
				mAdapter.notifyDataSetChanged();
			}
		});
		
		mList.setAdapter(mAdapter); 
	}
	
	private void addLocatorListItem(LocatorMarkerBean marker, int duration, String title, String info, String share) {
		LocatorListItemBean item = new LocatorListItemBean(); 
		item.setTitle(marker.getMarker().getTitle());
		item.setDuration(duration);
		item.setMarker(marker);
		item.setInfo(info);
		item.setShare(share);
		
		mChaptersList.add(item); 
	}
	
	/**
	 * The audio name is the text after the last '/', so ".../x/ch1.m4a" gives "ch1.m4a". It is
	 * called again after mMap.clear() to put the markers back on the map.
	 */
	private void initMarkers() {
        mMarkers.clear();

        for (CheckpointItem checkpoint : mStoryDetails.checkpoint_data) {
            String fileName = checkpoint.url.substring(checkpoint.url.lastIndexOf('/') + 1);
            Log.d("initMarkers", "Adding marker for file " + fileName);
            addMarker(checkpoint.latitude, checkpoint.longitude, checkpoint.title, fileName, checkpoint.description, getActivity().getString(R.string.share_default));
        }
	}

    /**
     * Moves to zoom 17, facing north with no tilt, over 2000 ms. It is ignored while mMap is null
     * or another move runs.
     */
    private void animateToLocation(LatLng l) {
		if (mMap != null && !mAnimating) {
			mAnimating = true; 
	
			CameraPosition cameraPosition = new CameraPosition.Builder()
			.target(new LatLng(l.latitude, l.longitude)) 
			.zoom(17)                   
			.bearing(0)                
			.tilt(0)                   
			.build();                   
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, new GoogleMap.CancelableCallback() {
				
				@Override
				public void onFinish() {
					mAnimating = false; 
				}
				
				@Override
				public void onCancel() {
					mAnimating = false; 
				}
			});
		}
	}
	
	/**
	 * Clears the map, re-adds the markers, then fetches walking directions from source to
	 * destination through the waypoint, which may be null, and draws them as a 4 dp blue line.
	 */
	private void showPathToLocation(final LatLng sourcePosition, 
			final LatLng destPosition, 
			final LatLng waypoint) {
		// Direction lookups run off the UI thread; every change to the map is posted back to the
		// UI thread. The activity is taken now, as the fragment may be gone when the lookup ends.
		final Activity activity = getActivity();
		new AsyncTask<LatLng, Void, Void>() {

			@Override
			protected Void doInBackground(LatLng... params) {

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mMap.clear(); 
						
						//add markers too
			            initMarkers();
					}
				});

				MapsDirection md=new MapsDirection();
				Log.v(TAG, "showPathToLocation async from " + sourcePosition + " to " + destPosition); 
				// The three execute arguments arrive here in order as source, destination and
				// waypoint.
				final Document doc = md.getDocument(params[0], params[1], "walking", params[2]);
				final ArrayList<LatLng> directionPoint = md.getDirection(doc);
				
				if (directionPoint != null) {
                    final PolylineOptions rectLine = new PolylineOptions().width(Utils.dip2pixel(activity, 4)).color(
							activity.getResources().getColor(android.R.color.holo_blue_dark));

					for(int i = 0 ; i < directionPoint.size() ; i++) {          
						rectLine.add(directionPoint.get(i));
					}
					
					// An empty route clears the current marker, so the next fix picks the same
					// index again and requests a new route.
					if (directionPoint.size() == 0) {
						mCurrentMarker = null; 
					}
					
					Log.v(TAG, "Getting path duration " + md.getDurationText(doc) + "  size:" + directionPoint.size());

					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mMap.addPolyline(rectLine);
						}
					});
				}

				return null;
			}
		}.execute(sourcePosition, destPosition, waypoint);
	}
	
	/**
	 * Scans every marker and keeps the first with the smallest distance; with no markers it
	 * returns null.
	 */
	private LocatorMarkerBean getNearestMarker(double latitude, double longitude) {
		double minDistance = Integer.MAX_VALUE; 
		LocatorMarkerBean nearestMarker = null; 
		
		for (LocatorMarkerBean marker : mMarkers) {
			double distance = Utils.distance(latitude, longitude, marker.getMarker().getPosition().latitude, marker.getMarker().getPosition().longitude, 'K');
			
			Log.v(TAG, "Calculated distance: " + distance);
			
			if (distance < minDistance) {
				minDistance = distance; 
				nearestMarker = marker; 
			}
		}
		
		Log.v(TAG, "Calculated NEAREST distance: " + minDistance + "   marker:" + nearestMarker); 
		
		return nearestMarker; 
	}
	
	/**
	 * Adds a marker with no waypoint.
	 */
	private void addMarker(double latitude, double longitude, String title, String audioName, String info, String share) {
		addMarker(latitude, longitude, null, null, title, audioName, info, share); 
	}
	/**
	 * Puts the marker on the map and keeps its MarkerOptions in the bean; a waypoint is set only
	 * when both coordinates are given.
	 */
	private void addMarker(double latitude, double longitude, Double waypointLat, Double waypointLng, String title, String audioName, String info, String share) {
		MarkerOptions mark = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title);
		mMap.addMarker(mark);
		
		LocatorMarkerBean locmark = new LocatorMarkerBean(mark, audioName, title, info, share);
		
		if (waypointLat != null && waypointLng != null) 
			locmark.setWaypoint(new LatLng(waypointLat, waypointLng));

		mMarkers.add(locmark); 
	}
	
	@Override
	public void onPause() {
		super.onPause();

		Log.v(TAG, "onPause");
		
		// Each player is paused only if its flag says it is active; onResume restarts a
		// notification, whose end resumes the others, else marker audio or music.
		if (mAudioPlayer !=null && mPlayingAudio)
			mAudioPlayer.pause();
		
		if (mBackgroundPlayer !=null && mPlayingBackground)
			mBackgroundPlayer.pause();
		
		if (mNotificationsPlayer !=null && mPlayingNotification)
			mNotificationsPlayer.pause();
	}
	
	/**
	 * Only one player restarts, in the order reminder, chapter audio, then unmuted music.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mPlayingNotification)
			mNotificationsPlayer.start();
		else if (mPlayingAudio)
			mAudioPlayer.start();
		else if (mPlayingBackground && !mMuteMusic)
			mBackgroundPlayer.start();

		Log.v(TAG, "onResume");
	}

	/**
	 * All three players are released; a new view creates new ones in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mAudioPlayer.release();
		mNotificationsPlayer.release();
		mBackgroundPlayer.release();
	}

	@Override
	public String getFragmentTag() {
		return TAG;
	}
}
