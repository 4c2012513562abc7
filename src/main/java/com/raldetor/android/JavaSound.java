/*
 * Plays music on one MediaPlayer and sound effects on a pool of seven MediaPlayer channels,
 * loading each file from the APK assets under the sound folder or from a directory on external
 * storage. A play call resets a player, sets its data source and calls prepareAsync; the
 * onPrepared listener later applies the stored volume, loop flag and saved position and starts it,
 * unless a stop trigger set in the meantime tells it to discard the load. Per-channel status
 * values and SoundAsset records are shared between the public calls and the listeners. The records
 * also remember what was playing, so resetManager can release all players and restoreAudio can
 * rebuild them and replay. CreateAudioResources, called directly or through restoreAudio, must run
 * before playback; most playback methods return early while the initialized flag is false.
 */
package com.raldetor.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 
 * The class takes care of asset initialization. If your file structure differs 
 * from what's expected, you will need to adjust accordingly!
 */
public class JavaSound extends BaseManager {
	/**
	 * Set last by CreateAudioResources and cleared by resetManager after the players are released;
	 * most methods check it before touching any player.
	 */
	private boolean m_audioResourcesInitialized = false;
	
	/**
	 * PlaySound skips any sound whose file name contains this text, so no channel is used for it.
	 */
	public static final String PAUSE_SOUND_PREFIX   = "word_pause";    
	/**
	 * Relative asset path prefix; for example, with a '/' separator, "hit.m4a" is opened as
	 * "sound/hit.m4a".
	 */
	public static final String AUDIOFILE_PREFIX     = "sound" + File.separatorChar;
	
	/** Change this to the sound file you will use to pre-initialize a media player */
	public static String INIT_STREAM_FILE 			= AUDIOFILE_PREFIX + "OVERRIDE_ME.m4a";
		
	/**
	 * Subfolder under the external package directory; getExternalSoundDir adds a trailing
	 * separator so a file name can be appended directly.
	 */
	public static final String EXTERNAL_AUDIOFILE_PREFIX = "sound" + File.separatorChar + "m4a";	
	
	/**
	 * Joins the external storage root, the package name, this subfolder and a trailing separator.
	 * It needs theGlobalManagers.context to be set.
	 */
	public static String getExternalSoundDir() {
		String retval = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar 
				+ theGlobalManagers.context.getPackageName() + File.separatorChar + EXTERNAL_AUDIOFILE_PREFIX + File.separatorChar;
		return retval;
	}
    
	// Number of sound effect channels
    private static final int CHANNEL_MAX = 7;
  
    /*
    Map<Integer, String> is a map of SoundID to file name.
    Files are read from the APK assets under AUDIOFILE_PREFIX, or from
    the external sound directory (see getExternalSoundDir()).
    */
    private Map<Integer, String> m_soundData;
    /**
     * Filled by AddExternalSoundEntries. PlaySound looks in m_soundData first, so an ID present in
     * both maps is played from the APK.
     */
    private Map<Integer, String> m_externalSoundData;

    /**
     * A record whose soundID is 0 or more is replayed by ID in restoreAudio.
     */
    public static final int INVALID_SOUNDID = -1;
    /**
     * When a record holds both this name and INVALID_SOUNDID, its player counts as idle, and only
     * idle players are primed by InitStreams.
     */
    public static final String INVALID_SOUNDFILENAME = "";	
    /**
     * Returned by the play methods when nothing was started: not initialized, no free channel, or
     * a failed music load.
     */
    public static final int INVALID_SOUNDCHANNEL = -1;
    /**
     * Equals CHANNEL_MAX, which is 7, one past the last effect index. A music handle therefore
     * never matches an effect channel, and the per-channel methods reject it in their range
     * checks.
     */
    private static final int MUSIC_CHANNEL = CHANNEL_MAX;
    
    /**
     * Records what a player was asked to play: the ID, the file name, a resume position in
     * milliseconds (0 means start at the beginning), and the volume and loop flag that onPrepared
     * applies.
     */
    public class SoundAsset {
    	public int soundID;
		public String soundFilename;
		public int soundLocation;
		public float volume;
		public boolean loop;
    }
    
    // Media Player "states"
    private static final int MEDIACHANNEL_UNINIT = 1;
    /**
     * prepareAsync has been issued and onPrepared has not run yet. StopSound only sets a stop
     * trigger here, and PlaySoundHelper never picks such a channel.
     */
    private static final int MEDIACHANNEL_PENDING = 2;
    /**
     * Set when onPrepared starts the channel. PlaySoundHelper treats a channel in this state as
     * free when its player is not playing, and that includes a paused channel.
     */
    private static final int MEDIACHANNEL_PLAYING = 3;
    /**
     * Set by the completion listener or by StopSound; the channel can be reused.
     */
    private static final int MEDIACHANNEL_ENDED = 4;
    
    /*-----------------------------------------------------------------------------
    NOTE:
    Sound system for Android:
    - m_musicPlayer: used for streaming music files -- the music player.
    - m_sfxMediaPlayers:  console-style sound-cues/ SFX. This is a total of CHANNEL_MAX channels based on MediaPlayer.    
    -----------------------------------------------------------------------------*/
    private MediaPlayer m_musicPlayer;
    /**
     * Set when onPrepared starts the music. It is cleared by StopMusic, the error listener,
     * resetManager and a discarded load. StopMusic uses it to tell a loading track from a playing
     * one.
     */
    private boolean m_musicPlaying;
    /**
     * When this is set while a track is still preparing, onPrepared discards the track and clears
     * the flag. PlayMusicHelper clears it at the start of each request.
     */
    private boolean m_musicStopTrigger;
    /**
     * Read by the listeners and by restoreAudio to know which track to apply or replay.
     */
    private SoundAsset m_musicInfo = new SoundAsset();
    /**
     * All four arrays are indexed by channel 0..6. Each listener finds its index by comparing
     * player identity against this array.
     */
    private MediaPlayer[] m_sfxMediaPlayers;
    private int[] m_sfxMediaPlayerStatus;
    private boolean[] m_sfxStopTriggers;
    private SoundAsset[] m_sfxMediaPlayerInfo;
   
    /** Constructor assumes a certain assets-and-resources layout. You may need to 
	 *  modify various locations to load sounds from new places depending on the
	 *  file structure you actually have.
	 */    
    public JavaSound() {    	
    	// The music record starts idle, so InitStreams may prime the music player.
    	m_musicInfo.soundID = INVALID_SOUNDID;
		m_musicInfo.soundFilename = INVALID_SOUNDFILENAME;
		m_musicInfo.soundLocation = 0;
		
		// The records are created once here and are not touched by resetManager, so they survive
		// the release of the players and let restoreAudio replay.
		m_sfxMediaPlayerInfo = new SoundAsset[CHANNEL_MAX];
		for(int i = 0; i < CHANNEL_MAX; ++i) {
	    	m_sfxMediaPlayerInfo[i] = new SoundAsset();
	    	m_sfxMediaPlayerInfo[i].soundID = INVALID_SOUNDID;
			m_sfxMediaPlayerInfo[i].soundFilename = INVALID_SOUNDFILENAME;
			m_sfxMediaPlayerInfo[i].soundLocation = 0;
		}		
		
        // Only the ID maps are built here; no players exist until CreateAudioResources runs.
        m_soundData = new HashMap<Integer, String>();
        m_externalSoundData = new HashMap<Integer, String>();
    }   
    
    /**
     * Builds the music player and each effect channel and attaches their listeners. The
     * initialized flag is set only after everything exists.
     */
    public final void CreateAudioResources() {
    	Log.d("javasound", "CreateAudioResources ");   

    	m_musicPlayer = new MediaPlayer();
		// Uses the media stream, whose level GetVolume reads.
		m_musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Clearing the record stops restoreAudio from replaying a finished track and lets
		// InitStreams treat the player as idle. A looping track does not trigger completion.
		m_musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer thePlayer) {
				m_musicInfo.soundID = INVALID_SOUNDID;
				m_musicInfo.soundFilename = INVALID_SOUNDFILENAME;
			}
	    });
		m_musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer thePlayer) {			
				if(m_musicStopTrigger == false)
				{
					m_musicPlayer.setVolume(m_musicInfo.volume, m_musicInfo.volume);
					m_musicPlayer.setLooping(m_musicInfo.loop);
					// Position 0 means start from the top, so no seek is made. The saved position
					// is then zeroed so a later replay starts from the beginning.
					if(m_musicInfo.soundLocation != 0)
					{
						m_musicPlayer.seekTo(m_musicInfo.soundLocation);
						m_musicInfo.soundLocation = 0;
					}
					m_musicPlayer.start();
					m_musicPlaying = true;
				}
				else
				{
					// A request came in to stop this asynchronously
					// loaded music
					m_musicInfo.soundID = INVALID_SOUNDID;
					// The load was discarded; clearing the trigger lets the next request play
					// normally.
					m_musicInfo.soundFilename = INVALID_SOUNDFILENAME;
					m_musicStopTrigger = false;
					m_musicPlaying = false;
				}
			}
	    });
        // reset returns the player to the idle state so setDataSource can be used again. Returning
        // true marks the error as handled, so MediaPlayer does not also call onCompletion.
        m_musicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        	@Override
        	public boolean onError(MediaPlayer thePlayer, int errorNum, int errorData) {        		
        		m_musicPlayer.reset();
        		m_musicPlaying = false;
        		m_musicInfo.soundID = INVALID_SOUNDID;
				m_musicInfo.soundFilename = INVALID_SOUNDFILENAME;
				m_musicInfo.soundLocation = 0;
                return true;
        	}
        });
        
        m_musicPlaying = false;
        m_musicStopTrigger = false;        
        
        // Fresh players, each marked UNINIT and with no pending stop.
        m_sfxMediaPlayers = new MediaPlayer[CHANNEL_MAX];
        m_sfxMediaPlayerStatus = new int[CHANNEL_MAX];
        m_sfxStopTriggers = new boolean[CHANNEL_MAX];
        for(int i = 0; i < CHANNEL_MAX; ++i) {
        	m_sfxMediaPlayers[i] = new MediaPlayer(); 
        	m_sfxMediaPlayerStatus[i] = MEDIACHANNEL_UNINIT;
        	m_sfxStopTriggers[i] = false;
        	m_sfxMediaPlayers[i].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        		@Override
        		public void onCompletion(MediaPlayer thePlayer) {
        			// The inner i shadows the outer loop; the scan finds which slot finished. For
        			// example, if the player in slot 3 completes, status[3] becomes ENDED and its
        			// record is cleared, so PlaySoundHelper may reuse slot 3 and restoreAudio
        			// skips it.
        			for(int i = 0; i < CHANNEL_MAX; ++i) {
        				if(thePlayer == m_sfxMediaPlayers[i]) {
        					Log.d("javasound", "completed channel " + i);
        					m_sfxMediaPlayerStatus[i] = MEDIACHANNEL_ENDED;
        					m_sfxMediaPlayerInfo[i].soundID = INVALID_SOUNDID;
        					m_sfxMediaPlayerInfo[i].soundFilename = INVALID_SOUNDFILENAME;
        					m_sfxMediaPlayerInfo[i].soundLocation = 0;
        				}
        			}
        		}
        	});
			m_sfxMediaPlayers[i].setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer thePlayer, int errorNum, int errorData) {
					for(int i = 0; i < CHANNEL_MAX; ++i) {
						if(thePlayer == m_sfxMediaPlayers[i]) {
							Log.d("javasound", "error channel " + i + " errorNum " + errorNum + " errorData " + errorData);
							// After reset the channel is UNINIT and free; the saved soundLocation
							// is left as it was.
							thePlayer.reset();
							m_sfxMediaPlayerStatus[i] = MEDIACHANNEL_UNINIT;
        					m_sfxMediaPlayerInfo[i].soundID = INVALID_SOUNDID;
        					m_sfxMediaPlayerInfo[i].soundFilename = INVALID_SOUNDFILENAME;
						}
					}

					return true;
				}
			});
			m_sfxMediaPlayers[i].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer thePlayer) {
					for(int i = 0; i < CHANNEL_MAX; ++i) {
						if(thePlayer == m_sfxMediaPlayers[i]) {
							// The trigger is set by StopSound while the channel is PENDING, or by
							// InitStreams for its priming file.
							if(m_sfxStopTriggers[i] == false) {
								m_sfxMediaPlayers[i].setVolume(m_sfxMediaPlayerInfo[i].volume, m_sfxMediaPlayerInfo[i].volume);
								m_sfxMediaPlayers[i].setLooping(m_sfxMediaPlayerInfo[i].loop);
								if(m_sfxMediaPlayerInfo[i].soundLocation != 0) {
									m_sfxMediaPlayers[i].seekTo(m_sfxMediaPlayerInfo[i].soundLocation);
									m_sfxMediaPlayerInfo[i].soundLocation = 0;
								}
								m_sfxMediaPlayers[i].start();
			        			m_sfxMediaPlayerStatus[i] = MEDIACHANNEL_PLAYING;
							}
							else {
								// A request came in to stop this asynchronously
								// loaded sound 
								m_sfxMediaPlayerInfo[i].soundID = INVALID_SOUNDID;
								m_sfxMediaPlayerInfo[i].soundFilename = INVALID_SOUNDFILENAME;
								// UNINIT makes the channel selectable again; PlaySoundHelper
								// resets the player before loading a new file.
								m_sfxMediaPlayerStatus[i] = MEDIACHANNEL_UNINIT;	
								m_sfxStopTriggers[i] = false;
							}
        				}
        			}
				}
			});
		}

    	// Set after every player and listener exists.
    	m_audioResourcesInitialized = true;
    }

    /** A helper function that renews streaming capability from the APK by 
	 *  preparing idle players with INIT_STREAM_FILE, discarding it once prepared.
	 */
	public final void InitStreams() throws Exception {
		Log.d("javasound", "InitStreams!");
		
		// Needs the players created by CreateAudioResources. Each idle player is loaded with
		// INIT_STREAM_FILE and its stop trigger is set, so onPrepared discards the file instead of
		// playing it.
		AssetManager am = theGlobalManagers.context.getAssets();
		// Only a player with neither an ID nor a file name is touched, so music that is active or
		// being restored is left alone.
		if(m_musicInfo.soundID == INVALID_SOUNDID &&
				m_musicInfo.soundFilename.compareTo(INVALID_SOUNDFILENAME) == 0) {
			try {
				//Try and set up the music
				AssetFileDescriptor openAssetFileDescriptor = am.openFd(INIT_STREAM_FILE);
				m_musicPlayer.setDataSource(openAssetFileDescriptor.getFileDescriptor(),openAssetFileDescriptor.getStartOffset(),openAssetFileDescriptor.getLength());
				openAssetFileDescriptor.close();
				// The trigger is set before prepareAsync, so onPrepared sees it whenever it fires.
				m_musicStopTrigger = true;
				m_musicPlayer.prepareAsync();
				Log.d("javasound", "InitStreams: Music: " + INIT_STREAM_FILE + " Works!");
			}
			catch(Exception e) {
				Log.d("javasound", "InitStreams: Music: " + INIT_STREAM_FILE + " FAILED TO LOAD!");
			}
		}		
		
		// Channels are tried lowest first. A failure moves on to the next idle channel, and the
		// first success ends the loop, so at most one effect channel is primed.
		for(int i = 0; i < CHANNEL_MAX; ++i) {
			if(m_sfxMediaPlayerInfo[i].soundID == INVALID_SOUNDID &&
					m_sfxMediaPlayerInfo[i].soundFilename.compareTo(INVALID_SOUNDFILENAME) == 0) {
				Log.d("javasound", "InitStreams reset channel " + i);
				try {					
					//Try and set up the sound (only set up the first one that works)
					AssetFileDescriptor openAssetFileDescriptor = am.openFd(INIT_STREAM_FILE);
					m_sfxMediaPlayers[i].setDataSource(openAssetFileDescriptor.getFileDescriptor(),openAssetFileDescriptor.getStartOffset(),openAssetFileDescriptor.getLength());
					openAssetFileDescriptor.close();
					m_sfxStopTriggers[i] = true;
					m_sfxMediaPlayers[i].prepareAsync();					
					Log.d("javasound", "InitStreams: Sound: " + INIT_STREAM_FILE + " Works!");
					break;
				}
				catch(Exception e) {
					Log.d("javasound", "InitStreams: Sound: " + INIT_STREAM_FILE + " FAILED TO LOAD!");
				}							
			}
		}
	}
	
	/** 
	 * Recreate all the objects needed and reload all playing sounds. 
	 */ 
	public final void restoreAudio() throws Exception {
		Log.d("javasound", "restoreAudio!");
		
		boolean doInitStreams = false;
		
		// Players are rebuilt only when resetManager has released them. In that case priming runs
		// at the end, after the replays have claimed their channels; their records are then no
		// longer idle and InitStreams skips them.
		if(!m_audioResourcesInitialized) {
			CreateAudioResources();
			doInitStreams = true;
		}
		
		// Restore music
		if(m_musicInfo.soundID >= 0) {        	
			PlayMusic(m_musicInfo.soundID, m_musicInfo.volume, m_musicInfo.loop);
			BaseActivity.setResumedMusic(m_musicInfo.soundID);
		}
		else if(m_musicInfo.soundFilename.compareTo(INVALID_SOUNDFILENAME) != 0) {
			PlayAPKMusic(m_musicInfo.soundFilename, m_musicInfo.volume, m_musicInfo.loop);
		}
		
		// Restore the sounds
		for(int i = 0; i < CHANNEL_MAX; ++i) {
			if(m_sfxMediaPlayerInfo[i].soundID >= 0) {
				// forceChannel i keeps each sound on its original channel, so channel numbers held
				// by callers stay valid. PlaySound stores the ID on the record again.
				PlaySound(m_sfxMediaPlayerInfo[i].soundID, m_sfxMediaPlayerInfo[i].volume, 1, m_sfxMediaPlayerInfo[i].loop, i);	
				BaseActivity.setResumedSFX(i, m_sfxMediaPlayerInfo[i].soundID);
			}
			else if(m_sfxMediaPlayerInfo[i].soundFilename.compareTo(INVALID_SOUNDFILENAME) != 0) {
				// A record with only a file name was started through the filename path;
				// IsSoundInAPK decides its source again.
				PlaySoundHelper(m_sfxMediaPlayerInfo[i].soundFilename, 
						IsSoundInAPK(m_sfxMediaPlayerInfo[i].soundFilename),
						m_sfxMediaPlayerInfo[i].volume,
						m_sfxMediaPlayerInfo[i].loop, i);					
			}
		}
		
		if(doInitStreams) {
			// Open up the APK again
			InitStreams();
		}
	}	
    
     /**
     * Save playback positions and release all players; restoreAudio() recreates them.
     */
	@Override
    public void resetManager() {
		Log.d("javasound", "resetManager!");
		
		// A position is saved only when a track is recorded and its player is playing. A paused
		// track keeps its earlier soundLocation.
		if(m_musicInfo.soundID != INVALID_SOUNDID ||
				m_musicInfo.soundFilename.compareTo(INVALID_SOUNDFILENAME) != 0) {
			if(m_musicPlayer.isPlaying()){
				// Save where we are in the music for later!
				m_musicInfo.soundLocation = m_musicPlayer.getCurrentPosition();
			}
		}
		// The players cannot be used after release, which is why the initialized flag is cleared
		// at the end. The records are kept for restoreAudio.
		m_musicPlayer.reset();
		m_musicPlayer.release();
		m_musicPlaying = false;			
		
		for(int i = 0; i < CHANNEL_MAX; ++i) {
			if(m_sfxMediaPlayerInfo[i].soundID != INVALID_SOUNDID ||
					m_sfxMediaPlayerInfo[i].soundFilename.compareTo(INVALID_SOUNDFILENAME) != 0) {
				// Save where we are in every playing sound for later!
				if(m_sfxMediaPlayers[i].isPlaying()) {
					m_sfxMediaPlayerInfo[i].soundLocation = m_sfxMediaPlayers[i].getCurrentPosition();
				}
			}
			
			m_sfxMediaPlayers[i].reset();
			m_sfxMediaPlayers[i].release();
			// Every channel becomes UNINIT. The stop triggers are not cleared here.
			m_sfxMediaPlayerStatus[i] = MEDIACHANNEL_UNINIT;
		}
		
		m_audioResourcesInitialized = false;		
    }    	
	   
    /**
     * Add a list of sound entries found in the APK assets
     * @param fileList A list containing the file name of each sound entry
     * @param soundIDList A list containing the soundID of each sound entry
     */
    public void AddSoundEntries(ArrayList<String> fileList, ArrayList<Integer> soundIDList) {
        // Add the sound data
        int numFiles = fileList.size();
        // Entries are paired by index, so soundIDList needs at least as many items as fileList;
        // extra IDs are ignored. A repeated ID keeps the last file name.
        for(int curIdx=0; curIdx < numFiles; ++curIdx)
        {
            String curFilename = fileList.get(curIdx);
            Integer curID = soundIDList.get(curIdx);
            m_soundData.put(curID, curFilename);
        }
    }  
    
    /**
     * Add a list of sound entries found in the external sound directory
     * @param fileList A list containing the file name of each sound entry
     * @param soundIDList A list containing the soundID of each sound entry
     */
    public void AddExternalSoundEntries(ArrayList<String> fileList, ArrayList<Integer> soundIDList) {
        // Add the sound data
        int numFiles = fileList.size();
        // Same pairing as AddSoundEntries, but into the external map.
        for(int curIdx=0; curIdx < numFiles; ++curIdx)
        {
            String curFilename = fileList.get(curIdx);
            Integer curID = soundIDList.get(curIdx);
            m_externalSoundData.put(curID, curFilename);
        }
    }        
    
    // This returns the sound channel if you want to do things like pause it
    public final synchronized int PlayMusicHelper(String soundFilename, boolean onAPK, float volume, boolean loop) throws Exception {
    	// Returns MUSIC_CHANNEL (7) only when setDataSource and prepareAsync both succeeded,
    	// otherwise -1. Playback itself starts later, in onPrepared.
    	int retVal = INVALID_SOUNDCHANNEL;
		
		if(!m_audioResourcesInitialized) {
			Log.d("javasound", "PlayMusicHelper failed to play " + soundFilename + " because resources not initialized");
			return retVal;
		}
    			
		Log.d("javasound", "PlayMusicHelper file: '" + soundFilename + "' onAPK: " + onAPK + " volume: " + volume + " loop: " + loop);
		String musicPath;
		// Clearing the trigger keeps an earlier StopMusic on a loading track from cancelling this
		// new request. reset puts the player into the idle state that setDataSource requires.
		m_musicStopTrigger = false;
		m_musicPlayer.reset();
		
		// Stored for onPrepared to apply once the file is ready.
		m_musicInfo.volume = volume;
		m_musicInfo.loop = loop;
		
		// Used only for assets; the external branch builds its own path from getExternalSoundDir.
		musicPath = AUDIOFILE_PREFIX + soundFilename;
		if(onAPK) {
			AssetManager am = theGlobalManagers.context.getAssets();
			AssetFileDescriptor openAssetFileDescriptor = null;
			
			try {
				// On IOException the descriptor stays null, the next block does nothing and -1 is
				// returned.
				openAssetFileDescriptor = am.openFd(musicPath);
			} catch (IOException e1) {
				Log.e("javasound", "PlayMusicHelper - failed to play " + soundFilename);				
				e1.printStackTrace();
			} 				
						
			try {
				if(openAssetFileDescriptor != null) {					
					m_musicPlayer.setDataSource(openAssetFileDescriptor.getFileDescriptor(),openAssetFileDescriptor.getStartOffset(),openAssetFileDescriptor.getLength());				
					openAssetFileDescriptor.close();					
					m_musicPlayer.prepareAsync();
					
					// The file name is recorded only after the load was issued, so restoreAudio
					// never replays a failed request.
					m_musicInfo.soundFilename = soundFilename;
					retVal = MUSIC_CHANNEL;
				}
			} catch (Exception e) {
				Log.d("javasound", "PlayMusicHelper (from APK) failed to play " + soundFilename);
				try {
					openAssetFileDescriptor.close();
				} catch (IOException e1) {					
				}
			}	
		}
		else {
			// For example, the file name appended to a directory such as ".../sound/m4a/".
			String sdCardPath = getExternalSoundDir() + soundFilename;
			try {
				m_musicPlayer.setDataSource(sdCardPath);
				m_musicPlayer.prepareAsync();
				
				m_musicInfo.soundFilename = soundFilename;
				retVal = MUSIC_CHANNEL;
			} catch(Exception e) {
				Log.d("javasound", "PlayMusicHelper (from SDCard) failed to play " + soundFilename);
			}
		}
		return retVal;
		
	}
	
	// This returns the sound channel if you want to do things like pause it
	public final synchronized int PlayAPKMusic(String musicFilename, float volume, boolean loop) throws Exception {
		// A file not found in the assets is loaded from the external directory instead.
		boolean isInAPK = IsSoundInAPK(musicFilename);
		return PlayMusicHelper(musicFilename, isInAPK, volume, loop);
	}
	
	public final synchronized void PlayMusic(int musicID, float volume, boolean loop) throws Exception   {
    	
        Log.d("javasound", "PlayMusic " + musicID);
	}	
	
	/**
	 * Stop the music, or flag a music that is still loading to be
	 * discarded once it is prepared.
	 */	
	public final void StopMusic() {
		Log.d("javasound", "StopMusic ");
		
		if(!m_audioResourcesInitialized) {
			return;
		}

		// While the track is still loading, only the trigger is set and onPrepared will discard
		// it. If nothing is loading, the trigger stays set until the next PlayMusicHelper clears
		// it.
		if(!m_musicPlaying)
		{
			m_musicStopTrigger = true;
		}
		else
		{
			// A paused track reports isPlaying false and is not stopped, but it is still marked as
			// stopped and its record is cleared.
			if(m_musicPlayer.isPlaying())
			{
				m_musicPlayer.stop();
			}
			m_musicPlaying = false;
			m_musicInfo.soundID = INVALID_SOUNDID;
			m_musicInfo.soundFilename = INVALID_SOUNDFILENAME;
			m_musicStopTrigger = false;
		}
	}
	
	public final void PauseMusic() {
		Log.d("javasound", "PauseMusic ");
		
		if(!m_audioResourcesInitialized)
		{
			return;
		}
		
		// m_musicPlaying stays true while paused, which is what lets ResumeMusic restart the
		// track.
		if(m_musicPlaying && m_musicPlayer.isPlaying())
		{
		    m_musicPlayer.pause();
		}
	}
	public final void ResumeMusic() {
		Log.d("javasound", "ResumeMusic ");
		
		if(!m_audioResourcesInitialized)
		{
			return;
		}
		
		if(m_musicPlaying)
		{
		    // start on a paused player continues from the paused position.
		    m_musicPlayer.start();
		}
	}
	
	public final void SetVolumeMusic(float volume) {	
		Log.d("javasound", "SetVolumeMusic ");
		
		if(!m_audioResourcesInitialized)
		{
			return;
		}
		
		// Only the live player changes. m_musicInfo.volume keeps the requested value, so
		// restoreAudio reapplies that value.
		if(m_musicPlaying)
		{
		    m_musicPlayer.setVolume(volume, volume);	
		}
	}	
	
	// Returns a volume between 0 and 1
	public final float GetVolume() {
		// Works without initialization.
		AudioManager audio = (AudioManager)theGlobalManagers.context.getSystemService(Context.AUDIO_SERVICE);
		// The ratio of the current media stream index to its maximum; for example, 9 of 15 gives
		// 0.6.
		float curVolume = ((float)audio.getStreamVolume(AudioManager.STREAM_MUSIC)) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return curVolume;
	}
	
	/**
	 * Test if a sound file is already on the APK
	 */
	public final synchronized boolean IsSoundInAPK(String soundFilename) {
		// Any IOException from openFd counts as "not in the APK", including an asset that exists
		// but cannot be opened as a descriptor.
		boolean found = true;
		
		String sfxPath = AUDIOFILE_PREFIX + soundFilename;
		AssetManager am = theGlobalManagers.context.getAssets();
		try {
			AssetFileDescriptor openAssetFileDescriptor = am.openFd(sfxPath);
			openAssetFileDescriptor.close();
		} catch (IOException e1) {
			found = false;
		}
		return found;
	}
		
	// This returns the sound channelID if you want to do things like pause it
	// (the chosen channel is returned even if loading the file failed)
	// (a forceChannel in range is taken as it is; otherwise the first free channel is chosen)
	public final synchronized int PlaySoundHelper(String soundFilename, boolean onAPK, float volume, boolean loop, int forceChannel) {
		if(!m_audioResourcesInitialized) {
			Log.d("javasound", "PlaySoundHelper failed to play " + soundFilename + " because resources not initialized");
			return INVALID_SOUNDCHANNEL;
		}
		
		boolean foundChannel = false;
		int channelID = INVALID_SOUNDCHANNEL;
		// A forced channel in range is taken even if it is busy; the reset below ends whatever it
		// was playing.
		if(forceChannel >= 0 && forceChannel < CHANNEL_MAX) {
			foundChannel = true;
			channelID = forceChannel;
		}
		// The lowest free index wins. For example, with statuses PLAYING (playing), PENDING,
		// ENDED, the choice is channel 2. A PENDING channel is never chosen.
		for(int i = 0; !foundChannel && i < CHANNEL_MAX; ++i) {
			if(m_sfxMediaPlayerStatus[i] == MEDIACHANNEL_UNINIT ||
				m_sfxMediaPlayerStatus[i] == MEDIACHANNEL_ENDED) {
				foundChannel = true;
				channelID = i;
				break;
			}
			else if(m_sfxMediaPlayerStatus[i] == MEDIACHANNEL_PLAYING &&
				m_sfxMediaPlayers[i].isPlaying() == false) {
				foundChannel = true;
				channelID = i;
				break;
			}
		}
		
		// All seven channels are busy, so -1 is returned.
		if(!foundChannel) {
			Log.d("javasound", "PlaySoundHelper NO FREE CHANNELS " + soundFilename);
			return channelID;
		}
		
		Log.d("javasound", "PlaySoundHelper file: '" + soundFilename + "' onAPK: " + onAPK + " volume: " + volume + " loop: " + loop);
		String sfxPath;			
		// reset before setDataSource; volume and loop are stored for onPrepared.
		m_sfxMediaPlayers[channelID].reset();
		
		m_sfxMediaPlayerInfo[channelID].volume = volume;
		m_sfxMediaPlayerInfo[channelID].loop = loop;

		sfxPath = AUDIOFILE_PREFIX + soundFilename;
		if(onAPK) {
			AssetManager am = theGlobalManagers.context.getAssets();
			AssetFileDescriptor openAssetFileDescriptor = null;
			
			try {
				openAssetFileDescriptor = am.openFd(sfxPath);
			} catch (IOException e1) {
				Log.e("javasound", "PlaySoundHelper - failed to play " + soundFilename);				
				e1.printStackTrace();
			} 				
						
			try {
				if(openAssetFileDescriptor != null) {					
					m_sfxMediaPlayers[channelID].setDataSource(openAssetFileDescriptor.getFileDescriptor(),openAssetFileDescriptor.getStartOffset(),openAssetFileDescriptor.getLength());				
					openAssetFileDescriptor.close();					
					m_sfxMediaPlayers[channelID].prepareAsync();
					// The status changes only after prepareAsync succeeds; on failure the channel
					// keeps its previous status.
					m_sfxMediaPlayerStatus[channelID] = MEDIACHANNEL_PENDING;
					
					m_sfxMediaPlayerInfo[channelID].soundFilename = soundFilename;
				}
			} catch (Exception e) {
				Log.d("javasound", "PlaySoundHelper (from APK) failed to play " + soundFilename);
				try {
					openAssetFileDescriptor.close();
				} catch (IOException e1) {					
				}
			}	
		}
		else {
			// The same external directory that PlayMusicHelper uses.
			String sdCardPath = getExternalSoundDir() + soundFilename;
			try {
				m_sfxMediaPlayers[channelID].setDataSource(sdCardPath);
				m_sfxMediaPlayers[channelID].prepareAsync();
				m_sfxMediaPlayerStatus[channelID] = MEDIACHANNEL_PENDING;
				
				m_sfxMediaPlayerInfo[channelID].soundFilename = soundFilename;
			} catch(Exception e) {
				Log.d("javasound", "PlaySoundHelper (from SDCard) failed to play " + soundFilename);
			}
		}		
			
		return channelID;		
	}
	
	// This returns the sound channel if you want to do things like pause it
	public final synchronized int PlayAPKSound(String soundFilename, float volume, boolean loop) throws Exception {		
		boolean isInAPK = IsSoundInAPK(soundFilename);		
		// INVALID_SOUNDCHANNEL (-1) is out of range, so the helper searches for a free channel.
		return PlaySoundHelper(soundFilename, isInAPK, volume, loop, INVALID_SOUNDCHANNEL);
	}
	
	// Returns the index of the channel it is playing on so it can be stopped/paused later (returns INVALID_SOUNDCHANNEL if no channel was used)
	public final synchronized int PlaySound(int sfxID, float volume, int priority, boolean loop, int forceChannel) throws Exception {
		int retval = INVALID_SOUNDCHANNEL;
		
		if(!m_audioResourcesInitialized) {
			return retval;
		}
		
		// If an ID is in both maps, isInAPK is true and the APK name and source are used.
		boolean isInAPK = m_soundData.containsKey(sfxID);
		boolean isOnSDCard = m_externalSoundData.containsKey(sfxID);
		if(isInAPK || isOnSDCard) {						
			String soundFilename;
			if(isInAPK) {
				soundFilename = m_soundData.get(sfxID);	
			}
			else {
				soundFilename = m_externalSoundData.get(sfxID);
			}
			
			// A name containing PAUSE_SOUND_PREFIX returns -1 without using a channel.
			if(soundFilename.contains(PAUSE_SOUND_PREFIX)) {
	            //Skip it!
	        } 
			else {
				retval = PlaySoundHelper(soundFilename, isInAPK, volume, loop, forceChannel);	    		    		    		
				
				// The helper records only the file name, so the ID is stored here whenever a
				// channel is returned, even if the load failed.
				if(retval >= 0) {
					m_sfxMediaPlayerInfo[retval].soundID = sfxID;
				}
			}			
		} else {
			Log.d("javasound", "PlaySound " + sfxID + " Not found in APK nor on SDCard!");
		}
		
		return retval;
	}
	
	public final void StopSound(int channelID) {
    	if(!m_audioResourcesInitialized) {
			return;
		}
    	if(channelID < 0 || channelID >= CHANNEL_MAX) {
    		return;
    	}
    	
    	// A PENDING channel cannot be stopped yet, so onPrepared is told to discard it. A PLAYING
    	// channel that is paused is left as it is.
    	if(m_sfxMediaPlayerStatus[channelID] == MEDIACHANNEL_PENDING)
		{
			m_sfxStopTriggers[channelID] = true;
		}
		else if(m_sfxMediaPlayerStatus[channelID] == MEDIACHANNEL_PLAYING) {
			if(m_sfxMediaPlayers[channelID].isPlaying()) {
				Log.d("javasound", "StopSound " + channelID);
				// The record is cleared so restoreAudio does not replay this sound.
				m_sfxMediaPlayerStatus[channelID] = MEDIACHANNEL_ENDED;
				m_sfxMediaPlayers[channelID].stop();
				m_sfxMediaPlayerInfo[channelID].soundID = INVALID_SOUNDID;
				m_sfxMediaPlayerInfo[channelID].soundFilename = INVALID_SOUNDFILENAME;
			}
		}
	}
	
	public final void PauseSound(int channelID) {
    	if(!m_audioResourcesInitialized) {
			return;
		}
    	if(channelID < 0 || channelID >= CHANNEL_MAX) {
    		return;
    	}
		
		// The status stays PLAYING, so ResumeSound can restart the channel; PlaySoundHelper may
		// also take it while it is paused.
		if(m_sfxMediaPlayerStatus[channelID] == MEDIACHANNEL_PLAYING) {
			if(m_sfxMediaPlayers[channelID].isPlaying()) {
				Log.d("javasound", "PauseSound " + channelID);
				m_sfxMediaPlayers[channelID].pause();
			}
		}
	}
	
	public final void ResumeSound(int channelID) {
    	if(!m_audioResourcesInitialized) {
			return;
		}
    	if(channelID < 0 || channelID >= CHANNEL_MAX) {
    		return;
    	}
		
		// Only a PLAYING channel that is not currently playing, meaning a paused one, is
		// restarted.
		if(m_sfxMediaPlayerStatus[channelID] == MEDIACHANNEL_PLAYING) {
			if(!m_sfxMediaPlayers[channelID].isPlaying()) {
				Log.d("javasound", "ResumeSound " + channelID);
				m_sfxMediaPlayers[channelID].start();
			}				
		}
	}		
	
	// Assumption is that the volume used to be the same.
	public final float GetSoundVolume(int channelID) {
		float retval = 0.0f;
		
    	if(!m_audioResourcesInitialized) {
			return retval;
		}
		
		if(channelID < 0 || channelID >= CHANNEL_MAX) {
    		return retval;
    	}
		
		
		// The stored volume is returned only for a channel that is actually playing; a paused or
		// loading channel gives 0.
		if(m_sfxMediaPlayerStatus[channelID] == MEDIACHANNEL_PLAYING) {
			if(m_sfxMediaPlayers[channelID].isPlaying()) {
				Log.d("javasound", "GetSoundVolume " + channelID);
				retval = m_sfxMediaPlayerInfo[channelID].volume;
			}		
		}
		
		return retval;
	}	
	
	// Assumption is that the volume used to be the same.
	public final void SetSoundVolume(int channelID, float volume) {
    	if(!m_audioResourcesInitialized) {
			return;
		}
    	if(channelID < 0 || channelID >= CHANNEL_MAX) {
    		return;
    	}
		
		// Ignored for loading or paused channels; for a playing channel the stored value changes
		// too, so a restore keeps the new volume.
		if(m_sfxMediaPlayerStatus[channelID] == MEDIACHANNEL_PLAYING) {
			if(m_sfxMediaPlayers[channelID].isPlaying()) {
				m_sfxMediaPlayerInfo[channelID].volume = volume;
				m_sfxMediaPlayers[channelID].setVolume(volume, volume);
			}		
		}

	}
	
	public final int IsAnySoundPlaying() {		
		int retval = 0;
		
		if(!m_audioResourcesInitialized) {
			return retval;
		}
		
		// Returns 1 as soon as any channel is loading or actually playing, otherwise 0. A paused
		// channel does not count.
		for(int i = 0; i < CHANNEL_MAX; ++i) {
			if(m_sfxMediaPlayerStatus[i] == MEDIACHANNEL_PENDING) {
				retval = 1;
				break;
			}
			else if(m_sfxMediaPlayerStatus[i] == MEDIACHANNEL_PLAYING) {
				if(m_sfxMediaPlayers[i].isPlaying()) {
					retval = 1;
					break;
				}				
			}
		}
		
		return retval;
	}
	
	public final int IsSoundPlaying(int channelID) {
		int retval = 0;
		
		if(!m_audioResourcesInitialized) {
			return retval;
		}
    	
    	if(channelID < 0 || channelID >= CHANNEL_MAX) {
    		return retval;
    	}
		
		// A loading channel counts as playing.
		if(m_sfxMediaPlayerStatus[channelID] == MEDIACHANNEL_PENDING) {
			retval = 1;
		}
		else if(m_sfxMediaPlayerStatus[channelID] == MEDIACHANNEL_PLAYING) {
			if(m_sfxMediaPlayers[channelID].isPlaying()) {
				retval = 1;
			}		
		}
		
		return retval;
	}

	public final int IsSoundLooping(int channelID) {
		int retval = 0;

		if(!m_audioResourcesInitialized) {
			return retval;
		}

		if(channelID < 0 || channelID >= CHANNEL_MAX) {
			return retval;
		}

		// Checks the player's own loop flag, so a paused looping channel still reports 1.
		if(m_sfxMediaPlayerStatus[channelID] == MEDIACHANNEL_PLAYING) {
			if(m_sfxMediaPlayers[channelID].isLooping()) {
				retval = 1;
			}
		}

		return retval;
	}

	public final void StopAllSounds() {
        Log.d("javasound", "StopAllSounds ");
    	if(!m_audioResourcesInitialized) {
			Log.d("javasound", "StopAllSounds while no audio");
			return;
		}
		
		// Loading channels get stop triggers; paused channels are left untouched.
		for(int i = 0; i < CHANNEL_MAX; ++i) {
			StopSound(i);
		}
	}
	
	public final void PauseAllSounds() {
        Log.d("javasound", "PauseAllSounds ");
    	if(!m_audioResourcesInitialized) {
			Log.d("javasound", "PauseAllSounds while no audio");	
			return;
		}
		
		// Only channels that are actually playing are paused.
		for(int i = 0; i < CHANNEL_MAX; ++i) {
			PauseSound(i);
		}
	}
	
	public final void ResumeAllSounds() {
        Log.d("javasound", "ResumeAllSounds ");
    	if(!m_audioResourcesInitialized) {
			Log.d("javasound", "ResumeAllSounds while no audio");	
			return;
		}
		
		// Only paused PLAYING channels are restarted.
		for(int i = 0; i < CHANNEL_MAX; ++i) {
			ResumeSound(i);
		}
	}	
}
